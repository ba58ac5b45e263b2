/*
 * Shows a contract's trips as a paged list, with a header bar chart of the last twelve months and
 * a footer row that stands for the next page. onActivityCreated builds the adapter, whose
 * background load fetches the trips PDF on its first call and then returns the first or next page.
 * onLoadFinished removes the footer when no pages remain, toggles the empty view and FAB, and
 * redraws the chart. mIsLoading is shared by the scroll listener, reload and the post-load check
 * so only one load is requested at a time. The FAB copies the trips PDF to Downloads and opens it
 * in a viewer.
 */
package com.melrevo.telepassricaricabile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TripListFragment extends ListFragment implements OnFabClickListener, OnReloadListener {

    /**
     * Height in dp; onCreateView converts it to pixels, so at density 2.0 the chart is 300 px
     * tall.
     */
    public static final float CHART_HEIGHT = 150;

    /**
     * Kept across view recreation: onActivityCreated only builds and loads a new adapter when this
     * is still null.
     */
    private TripListLoaderAdapter mAdapter;
    private MainApplication mainApplication;
    /**
     * Taken from onCreate and nulled by the adapter's clear(); while non-null, the first
     * background load reuses trips the client already holds instead of fetching the PDF again.
     */
    private Bundle mSavedInstanceState;
    /**
     * Set when a load is requested and cleared only in the Runnable posted by onLoadFinished, so
     * scrolling or refreshing during a load starts no second one.
     */
    private boolean mIsLoading;
    /**
     * Set once the client reports no next page, so onActivityCreated does not add the footer back;
     * reload resets it.
     */
    private boolean mFooterViewRemoved;
    private View mHeaderView;
    private View mFooterView;
    private View mEmptyView;
    private BarChart mChart;
    private ListView mListView;
    private SimpleDateFormat mMonthDateFormat;
    /**
     * Last nonzero pixel width seen by the chart; stays 0 until first layout, and setData divides
     * by it.
     */
    private float mChartWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mIsLoading = false;
        mFooterViewRemoved = false;
        mMonthDateFormat = new SimpleDateFormat("MMM yy");
        mainApplication = (MainApplication) getActivity().getApplication();
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent because they are attached later as list header, list footer
        // and an overlay on the root view.
        mHeaderView = inflater.inflate(R.layout.trip_list_header, null);
        mFooterView = inflater.inflate(R.layout.trip_list_footer, null);
        mEmptyView = inflater.inflate(R.layout.fragment_loading_error, null);
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup)view).addView(mEmptyView);
        // Switches the client to online mode before asking the hosting activity, which must
        // implement OnReloadListener, to reload.
        mEmptyView.findViewById(R.id.reload_online_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mChart = new BarChart(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // Label size depends on the chart width, so the data is rebuilt when a real, nonzero
                // width changes, and after a fresh load (onLoadFinished). This also keeps setData
                // from ever dividing a zero width.
                if (w > 0 && w != mChartWidth) {
                    mChartWidth = w;
                    TripListFragment.this.setData(mainApplication.getTelepassClient().getContractTripMonths());
                }
            }
        };
        // Full width, CHART_HEIGHT dp tall; the bottom margin of 16 is in raw pixels, not dp.
        mChart.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_HEIGHT, getResources().getDisplayMetrics())));
        ((LinearLayout.LayoutParams)mChart.getLayoutParams()).setMargins(0, 0, 0, 16);
        ((ViewGroup)mHeaderView).addView(mChart);

        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);

        mChart.setPinchZoom(true);

        mChart.setScaleXEnabled(true);
        // Zoom and drag act only along the months axis; bar heights stay fixed.
        mChart.setScaleYEnabled(false);

        mChart.setDrawValueAboveBar(true);

        mChart.setDescription("");

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        mChart.getAxisLeft().setSpaceBottom(30);
        mChart.getAxisLeft().setEnabled(false); // no axis labels
        mChart.getAxisRight().setEnabled(false); // no right axis
        mChart.getLegend().setEnabled(false);

        if (!mainApplication.getTelepassClient().isOnline()) {
            Toast.makeText(getContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Builds twelve stacked bars, oldest month first and the current month last. tripMonths is
     * indexed by calendar month (0 = January) and needs at least twelve entries: in May, MONTH is
     * 4, so startMonth is 5; bar 0 reads index 5 (June of last year) and bar 11 reads (5 + 11) %
     * 12 = 4 (May), matching the labels from the calendar walk.
     */
    private void setData(TelepassClient.TripMonthEntry[] tripMonths) {
        TextPaint chartTextPaint = new TextPaint();
        Calendar calendar = Calendar.getInstance();

        int startMonth = calendar.get(Calendar.MONTH) + 1;

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        // Moving to the first of the month before stepping keeps every label on the month it
        // should show.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -11);

        for (int i = 0; i < 12; i++) {
            int index = (startMonth + i) % 12;

            xVals.add(mMonthDateFormat.format(calendar.getTime()));
            yVals1.add(new BarEntry(
                    new float[]{tripMonths[index].getTripsTotal().floatValue(), tripMonths[index].getReductionsTotal().floatValue()}, i));
            calendar.add(Calendar.MONTH, 1);
        }

        BarDataSet set1;
        set1 = new BarDataSet(yVals1, "Trips");
        set1.setColors(new int[] {
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent)
        });
        // Splits the width into 12 bars and 11 gaps, each gap getBarSpace() of a bar; at 1080 px
        // with a bar space of 0.2 that is 1080 / 14.2 ≈ 76 px per bar.
        float barWidth = mChartWidth / ((12 + 11 * set1.getBarSpace()));
        chartTextPaint.setTypeface(set1.getValueTypeface());
        // Grow the value text size until the value label no longer fits the bar width
        float valueWidth = 0;
        // Tries pixel sizes 3 to 29 and stops at the first size where the sample amount is at
        // least as wide as a bar, or after 29.
        for (int i = 3; i < 30 && valueWidth < barWidth; i++) {
            chartTextPaint.setTextSize(i);
            valueWidth = chartTextPaint.measureText("000,00");
        }
        // One pixel less than the last size tried, converted from pixels to dp by dividing by the
        // screen density.
        set1.setValueTextSize((chartTextPaint.getTextSize() - 1) / getResources().getDisplayMetrics().density);

        BarData data = new BarData(xVals);
        data.addDataSet(set1);

        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Empty segments get no label, so a month without reductions shows no "0.00".
                if (value == 0) {
                    return "";
                } else {
                    // Uses the default locale, so the decimal separator follows the device
                    // settings.
                    return String.format("%.2f", value);
                }
            }
        });

        mChart.setData(data);
        mChart.invalidate();

        // Runs on every call, so a width change also replays the 3 second animation.
        mChart.animateX(3000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trip_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // The refresh action goes through the same guarded reload as the error view's buttons.
            reload();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runtime permissions exist only from API 23 (M); older versions grant them at install.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        // The request returns at once, so the caller carries on in the same call without waiting
        // for the user's answer.
        requestPermissions(permissions, requestCode);
    }



    /**
     * Copies the client's trips PDF to a fixed name in the public Downloads folder, overwriting
     * any earlier copy, then offers a chooser of PDF viewers. Nothing happens when the client
     * holds no PDF file. Any failure is reported through CrashReporter and not shown to the user.
     */
    @Override
    public void onFabClick(View view) {
        try {
            TelepassClient telepassClient = mainApplication.getTelepassClient();

            if (shouldAskPermissions()) {
                askPermissions();
            }

            // Holds the same lock as onLoadInBackground, so the copy never overlaps a background
            // load on the client.
            synchronized (telepassClient) {
                File pdfFile = mainApplication.getTelepassClient().getContractTripsFile();
                File telepassFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File telepassPdfFile = new File(telepassFolder, "ListaViaggiRicaricabile.pdf");

                if (pdfFile != null && pdfFile.exists()) {
                    byte[] buf = new byte[1024];
                    int len;

                    try (FileInputStream in = new FileInputStream(pdfFile);
                         FileOutputStream out = new FileOutputStream(telepassPdfFile)) {
                        while ((len = in.read(buf)) != -1){
                            out.write(buf, 0, len);
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(telepassPdfFile), "application/pdf");
                    // The viewer is not kept in the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);


                    startActivity(Intent.createChooser(intent, "Open File"));
                }
            }

        } catch (Exception e) {
            CrashReporter.handleSilentException(e);
        }
    }

    /**
     * Starts over from the first page: clearing the adapter resets its first-load flag and the
     * saved state, so the next background load fetches the PDF again. The footer is re-added in
     * case the last load removed it.
     */
    private void reload() {
        if (!mIsLoading) {
            setListShown(false);
            mEmptyView.setVisibility(View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(View.GONE);
            mAdapter.clear();
            mFooterViewRemoved = false;

            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooterView);
            }

            mIsLoading = true;
            mAdapter.load();
        }
    }

    /**
     * Runs each time the view is created; header and footer counts are checked so a reused
     * ListView does not get them twice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("");

        mListView = getListView();

        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(mHeaderView);
        }

        if (mListView.getFooterViewsCount() == 0 && !mFooterViewRemoved) {
            // The adapter is detached before adding the footer, since older ListView versions
            // reject addFooterView after setAdapter; it is attached again below.
            setListAdapter(null);
            mListView.addFooterView(mFooterView);
        }

        final boolean loadFirst;
        if (mAdapter == null) {
            mAdapter = new TripListLoaderAdapter(getActivity(),
                    android.R.layout.simple_list_item_2,
                    ((MainApplication) getActivity().getApplication()).getTelepassClient());
            loadFirst = true;
        } else {
            loadFirst = false;
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When scrolling stops with the footer on screen, the user has reached the end of
                // the loaded trips, so the next page is requested.
                if (scrollState == SCROLL_STATE_IDLE && !mIsLoading && mFooterView.isShown()) {
                    mIsLoading = true;

                    mAdapter.load();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        setListAdapter(mAdapter);

        if (loadFirst) {
            setListShown(false);
            // The loader is registered before the first load is requested.
            mAdapter.initLoader(getLoaderManager());
            mIsLoading = true;
            mAdapter.load();
        }

        ((FloatingActionButtonActivity)getActivity()).setFabImageResource(R.drawable.ic_file_download_white_24dp);
    }

    @Override
    public void onReload() {
        reload();
    }

    /**
     * Feeds the list from the client one page at a time. The Handler is created on the thread that
     * builds the adapter (the UI thread in onActivityCreated), so posted work runs there.
     */
    public class TripListLoaderAdapter extends ListLoaderAdapter<TelepassClient.TripEntry> {
        private final LayoutInflater mInflater;
        private TelepassClient mTelepassClient;
        private Handler mHandler = new Handler();
        /**
         * True until the first background load after construction or clear(), which fetches data
         * and returns the first page; later loads return the next page.
         */
        private boolean mIsFirstLoad = true;

        public TripListLoaderAdapter(Context context, int textViewResourceId, TelepassClient telepassClient) {
            super(context, textViewResourceId);

            mTelepassClient = telepassClient;

            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void clear() {
            super.clear();

            mIsFirstLoad = true;
            mSavedInstanceState = null;
        }

        @Override
        public TelepassClient.TripEntry[] onLoadInBackground() {
            try {
                // Serialises access to the shared client with the FAB's PDF copy.
                synchronized (mTelepassClient) {
                    if (mIsFirstLoad) {
                        mIsFirstLoad = false;

                        // Fetches again when no instance was restored or the client holds no
                        // trips. A restored fragment whose client still has trips reuses them and
                        // skips both the fetch and the service start.
                        if (mSavedInstanceState == null ||
                                mTelepassClient.getContractTrips() == null ||
                                mTelepassClient.getContractTrips().length == 0) {

                            if (mTelepassClient.isOnline()) {
                                mTelepassClient.loadContractPdfAllTrips();
                            } else {
                                mTelepassClient.loadOfflineContractPdfTrips();
                            }

                            getActivity().startService(
                                    TelepassService.GetContractIntent(
                                            getContext(), mTelepassClient.getContract(),
                                            mTelepassClient.getContractCredit(),
                                            6));
                        }

                        return mTelepassClient.getContractFirstTrips();
                    } else {
                        return mTelepassClient.getContractNextTrips();
                    }
                }
            } catch (Exception loadError) {
                CrashReporter.handleSilentException(loadError);

                // Returns an empty page rather than throwing, so a failed load ends like a load
                // with no trips.
                return new TelepassClient.TripEntry[0];
            }
        }

        @Override
        public void onLoadFinished(Loader<TelepassClient.TripEntry[]> loader, TelepassClient.TripEntry[] data) {
            // Once there is no next page, the footer goes and scrolling can no longer trigger
            // loads.
            if (!mTelepassClient.hasContractNextTrips()) {
                mFooterViewRemoved = true;
                mListView.removeFooterView(mFooterView);
            }

            // With no trips the error view offers online or offline reload, and the FAB is hidden
            // since there is no PDF to open.
            mEmptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);

            // A first page means the trips were loaded anew, so a chart already sized is redrawn.
            if (mChartWidth > 0 && getCount() == data.length) {
                setData(mTelepassClient.getContractTripMonths());
            }

            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // Deferred so the new rows are laid out first; if the footer is still visible, the
            // page did not fill the screen and the next one is loaded straight away. This repeats
            // until the screen is full or the footer is removed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsLoading = false;
                    if (!mIsLoading && mFooterView.isShown()) {
                        mIsLoading = true;

                        mAdapter.load();
                    }
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<TelepassClient.TripEntry[]> loader) {

        }

        /**
         * Reuses the recycled row when given one and fills its four text fields from the trip at
         * this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.trip_list_item, parent, false);
            }

            TelepassClient.TripEntry trip = getItem(position);

            ((TextView)convertView.findViewById(R.id.trip_timestamp))
                    .setText(trip.getTimestamp().toString());
            ((TextView)convertView.findViewById(R.id.trip_gate))
                    .setText(trip.getGate());
            ((TextView)convertView.findViewById(R.id.trip_type))
                    .setText(trip.getType());
            ((TextView)convertView.findViewById(R.id.trip_cost))
                    .setText(trip.getCost().toString());

            return convertView;
        }
    }
}
