/*
 * Shows the events of the contract that is current in the shared TelepassClient, loaded through a
 * ListLoaderAdapter. The fragment keeps the view state; the adapter reads the client in the
 * background and reports back. onCreate takes the application, onCreateView adds the error view,
 * and onActivityCreated builds the adapter once and starts the first load. mIsLoading allows one
 * load at a time: each start sets it and onLoadFinished clears it. The reload buttons switch the
 * client's online mode and then go through the host activity's onReload back into reload.
 */
package com.melrevo.telepassricaricabile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the current contract's events: its openings, suspensions and restores. The empty view is
 * also the load-error view, with buttons to reload online or offline.
 */
public class AccountActivityListFragment extends ListFragment implements OnReloadListener {
    /**
     * True from the start of a load until onLoadFinished; reload returns at once while it is set,
     * so repeated taps do not start overlapping loads.
     */
    private boolean mIsLoading;
    private MainApplication mainApplication;

    private View mEmptyView;
    private AccountActivityListLoaderAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLoading = false;
        // The cast requires the application class to be MainApplication; the TelepassClient it
        // hands out is shared with other screens, which is why the background load locks it.
        mainApplication = (MainApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent and added by hand to the ListFragment's own view, which the
        // cast requires to be a ViewGroup; it starts hidden so it never covers the progress of the
        // first load.
        mEmptyView = inflater.inflate(R.layout.fragment_loading_error, null);
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup)view).addView(mEmptyView);

        mEmptyView.findViewById(R.id.reload_online_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is set on the shared client, so later loads on every screen using it go
                // online too; the host activity must implement OnReloadListener or the cast
                // throws.
                mainApplication.getTelepassClient().setOnline(true);
                ((OnReloadListener)getActivity()).onReload();
                Toast.makeText(getActivity(), R.string.action_online, Toast.LENGTH_LONG).show();
            }
        });

        mEmptyView.findViewById(R.id.reload_offline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainApplication.getTelepassClient().setOnline(false);
                ((OnReloadListener)getActivity()).onReload();
                Toast.makeText(getActivity(), R.string.action_offline, Toast.LENGTH_LONG).show();
            }
        });

        // When the client is already offline, the toast warns that the events come from the saved
        // copy of the page.
        if (!mainApplication.getTelepassClient().isOnline()) {
            Toast.makeText(getContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Hides the list behind progress, hides the error view and drops the old rows before loading,
     * and marks the load as started before calling load.
     */
    private void reload() {
        if (!mIsLoading) {
            setListShown(false);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.clear();
            mIsLoading = true;
            mAdapter.load();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("");

        // When the fragment instance gets a new view but keeps its adapter, the adapter is only
        // attached to the new list and no second load starts.
        boolean adapterCreated = false;
        if (mAdapter == null) {
            mAdapter = new AccountActivityListLoaderAdapter(getActivity(),
                    mainApplication.getTelepassClient());
            adapterCreated = true;
        }

        setListAdapter(mAdapter);

        if (adapterCreated) {
            setListShown(false);
            mAdapter.initLoader(getLoaderManager());
            mIsLoading = true;
            mAdapter.load();
        }
    }

    @Override
    public void onReload() {
        reload();
    }

    /**
     * Inner class so that onLoadFinished can reach the fragment's mIsLoading, mEmptyView and
     * list-shown methods.
     */
    public class AccountActivityListLoaderAdapter extends ListLoaderAdapter<TelepassClient.EventEntry> {
        private TelepassClient mTelepassClient;
        private final LayoutInflater mInflater;

        public AccountActivityListLoaderAdapter(Context context, TelepassClient telepassClient) {
            super(context, android.R.layout.simple_list_item_2);
            mTelepassClient = telepassClient;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public TelepassClient.EventEntry[] onLoadInBackground() {
            try {
                // Locks the shared client so the mode check and loadContract, which also replaces
                // the client's current detail and drops its loaded charges and trips, run as one
                // step against others that lock it.
                synchronized (mTelepassClient) {
                    TelepassClient.ContractDetailEntry contractDetail;
                    // Online reads the site and saves the page; offline reads the saved copy and
                    // throws FileNotFoundException when there is none.
                    if (mTelepassClient.isOnline())
                        contractDetail = mTelepassClient.loadContract(mTelepassClient.getContract());
                    else
                        contractDetail = mTelepassClient.loadOfflineContract(mTelepassClient.getContract());

                    return contractDetail.getEvents();
                }
            } catch (Exception e) {
                CrashReporter.handleSilentException(e);
                // Any failure is reported silently and becomes an empty result, so the load still
                // ends instead of throwing.
                return new TelepassClient.EventEntry[0];
            }
        }

        @Override
        public void onLoadFinished(Loader<TelepassClient.EventEntry[]> loader, TelepassClient.EventEntry[] data) {
            mIsLoading = false;

            // The error view shows whenever the adapter holds no rows at this point, so a contract
            // with no events and a failed load look the same.
            mEmptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);

            // The list is animated into view only while the fragment is resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<TelepassClient.EventEntry[]> loader) {

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are built from event_list_item rather than the simple_list_item_2 given to
                // super, since this method builds every row; a recycled view is reused as is.
                convertView = mInflater.inflate(R.layout.event_list_item, parent, false);
            }

            // Both texts are shown as the site writes them, for example a "dd-MM-yyyy" timestamp.
            TelepassClient.EventEntry event = getItem(position);
            ((TextView)convertView.findViewById(R.id.event_timestamp)).setText(event.getTimestamp());
            ((TextView)convertView.findViewById(R.id.event_text)).setText(event.getText());

            return convertView;
        }
    }
}
