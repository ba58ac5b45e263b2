/*
 * Provides an ArrayAdapter that fills itself through an AsyncTaskLoader, leaving the background
 * work and the completion handling to subclasses. initLoader registers callbacks under loader id 0
 * and points the loader at this adapter. load() forces a run that calls onLoadInBackground on a
 * worker thread. The callbacks append each returned item and then call the subclass's
 * onLoadFinished. The loader never starts on its own, only through load().
 */
package com.melrevo.telepassricaricabile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.ArrayAdapter;

public abstract class ListLoaderAdapter<T> extends ArrayAdapter<T> {
    private Context mContext;
    private EndlessLoader<T> mLoader;
    private EndlessLoaderCallbacks<T> mLoaderCallbacks;


    public ListLoaderAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
        mLoader = null;
        mLoaderCallbacks = null;
    }

    public void initLoader(LoaderManager loaderManager) {
        mLoaderCallbacks = new EndlessLoaderCallbacks<>(mContext, this);
        // LoaderManager returns any loader that already exists under id 0, and that loader may
        // still hold an earlier adapter, so it is repointed at this one.
        mLoader = (EndlessLoader<T>)loaderManager.initLoader(0, null, mLoaderCallbacks);
        mLoader.setAdapter(this);
    }

    /**
     * initLoader must have been called first, or mLoader is null.
     */
    public void load() {
        mLoader.load();
    }

    public abstract T[] onLoadInBackground();
    public abstract void onLoadFinished(Loader<T[]> loader, T[] data);
    public abstract void onLoaderReset(Loader<T[]> loader);

    public class EndlessLoaderCallbacks<V> implements LoaderManager.LoaderCallbacks<V[]> {
        private Context mContext;
        private V[] mData;
        private ListLoaderAdapter<V> mAdapter;

        public EndlessLoaderCallbacks(Context context, ListLoaderAdapter<V> adapter) {
            mContext = context;
            mAdapter = adapter;
        }

        @Override
        public Loader<V[]> onCreateLoader(int i, Bundle bundle) {
            return new EndlessLoader<>(mContext, mAdapter);
        }

        @Override
        public void onLoadFinished(Loader<V[]> loader, V[] data) {
            // The identity check skips a result array that was already delivered, as when
            // LoaderManager hands a cached result back after a restart.
            if (mData != data) {
                mData = data;

                // Items are appended, not replaced, so callers clear the adapter before loading
                // again.
                for (V item: data) {
                    mAdapter.add(item);
                }

                mAdapter.onLoadFinished(loader, data);
            }
        }

        @Override
        public void onLoaderReset(Loader<V[]> loader) {
            mAdapter.onLoaderReset(loader);
        }
    }

    public static class EndlessLoader<U> extends AsyncTaskLoader<U[]> {
        private ListLoaderAdapter<U> mAdapter;

        public EndlessLoader(Context context, ListLoaderAdapter<U> adapter) {
            super(context);
            mAdapter = adapter;
        }

        public ListLoaderAdapter<U> getAdapter() {
            return mAdapter;
        }

        public void setAdapter(ListLoaderAdapter<U> adapter) {
            this.mAdapter = adapter;
        }

        /**
         * Left empty so that starting the loader runs nothing; work happens only through load().
         */
        @Override
        protected void onStartLoading() {

        }

        public void load() {
            forceLoad();
        }

        @Override
        public U[] loadInBackground() {
            return mAdapter.onLoadInBackground();
        }

        /**
         * Results that arrive while the loader is stopped are dropped.
         */
        @Override
        public void deliverResult(U[] data) {
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Resetting also cancels any load still in progress.
         */
        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
        }
    }
}
