/*
 * Shows a contract's number, credit and event history, with a chart of the contract's active and
 * suspended periods placed as the header of the event list. onCreate copies the events, number and
 * credit from the shared client while holding its lock, and onCreateView builds the info rows, the
 * chart and the list from that copy. setData builds the chart's data, and it runs whenever the
 * chart gets a new non-zero width, because the padding around the timeline depends on that width.
 * The host activity must implement OnReloadListener, and setOnline relies on the menu item
 * captured in onCreateOptionsMenu.
 */
package com.melrevo.telepassricaricabile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment {
    /**
     * Height of each stacked bar. A bar is [0.5, 0] when the first segment marks an active day, or
     * [0, 0.5] when the second segment marks a suspended or padding day. It is [0, 0] while no
     * open or suspend event has set a state.
     */
    public static final float CHART_BAR_BASE = 0.5f;
    /**
     * Scatter points sit at plus or minus 1.0 or 2.2. The base is 1.0, and every second point on
     * each side is pushed out by the factor, so consecutive date labels alternate between two
     * heights.
     */
    public static final float CHART_SCATTER_BASE = CHART_BAR_BASE * 2;
    public static final float CHART_SCATTER_FACTOR = 1.2f;

    /**
     * Chart height in dp, converted to pixels for the header's layout params. The offsets below
     * are extra margins passed to the charting library.
     */
    public static final float CHART_HEIGHT = 150.0f;
    public static final float CHART_TOP_OFFSET = 16.0f;
    public static final float CHART_LEFT_OFFSET = 20.0f;
    public static final float CHART_RIGHT_OFFSET = 20.0f;
    public static final float CHART_BOTTOM_OFFSET = 16.0f;

    private TelepassClient mTelepassClient;
    private String mContractNumber;
    private String mContractCredit;
    /**
     * Snapshot taken in onCreate. setData treats the last element as the earliest event and walks
     * toward index 0.
     */
    private TelepassClient.EventEntry[] mEvents;
    private SimpleDateFormat outDateFormat;
    /**
     * Last non-zero chart width in pixels seen by onSizeChanged. setData divides by it, so it must
     * be set before setData runs.
     */
    private float mChartWidth;

    /**
     * The fragment's own online flag shown by the menu item. It starts true and is separate from
     * the client's isOnline checked in onCreateView.
     */
    private boolean online;

    private OnReloadListener mCallback;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so setOnline must not run
     * before then.
     */
    private MenuItem mLineMenuItem;
    private CombinedChart mChart;
    private Bundle mSavedInstanceState;
    private MainApplication mainApplication;

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        online = true;

        mainApplication = ((MainApplication) getActivity().getApplication());
        mTelepassClient = mainApplication.getTelepassClient();

        // Reads all three values under the client's lock so they come from one state of the
        // client. LicensePlateActivity's background task locks the same client.
        synchronized (mTelepassClient) {
            mEvents = mTelepassClient.getContractDetail().getEvents();
            mContractNumber = mTelepassClient.getContract().getNumber();
            mContractCredit = mTelepassClient.getContractCredit();
        }

        // Formats the date label drawn beside each scatter point with a two-digit day, month and
        // year.
        outDateFormat = new SimpleDateFormat("dd-MM-yy");

        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        ((ImageView) rootView.findViewById(R.id.contract_number).findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_account_balance_wallet_black_24dp);
        ((TextView) rootView.findViewById(R.id.contract_number).findViewById(R.id.title))
                .setText(getString(R.string.contract_number));
        ((TextView) rootView.findViewById(R.id.contract_number).findViewById(R.id.summary))
                .setText(mContractNumber);

        ((ImageView) rootView.findViewById(R.id.contract_credit).findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_attach_money_black_24dp);
        ((TextView) rootView.findViewById(R.id.contract_credit).findViewById(R.id.title))
                .setText(getString(R.string.contract_credit));
        ((TextView) rootView.findViewById(R.id.contract_credit).findViewById(R.id.summary))
                .setText(mContractCredit);

        ListView detailList = (ListView) rootView.findViewById(R.id.contract_events);

        // Anonymous subclass so that width changes reach setData. The check skips zero widths,
        // which the padding computation would divide by, and skips repeats of the same width.
        mChart = new CombinedChart(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // The chart data depends on the width, so rebuild it when the width changes
                if (w > 0 && w != mChartWidth) {
                    mChartWidth = w;

                    HomeFragment.this.setData();
                }
            }
        };
        // AbsListView layout params are used because the chart becomes a ListView header.
        mChart.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_HEIGHT,
                        getResources().getDisplayMetrics())));
        mChart.setDescription("");
        mChart.setDrawGridBackground(false);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setScaleXEnabled(true);
        // Only horizontal zoom and drag are allowed, so the timeline can be stretched along the
        // days while bar and point heights stay fixed.
        mChart.setScaleYEnabled(false);
        mChart.getLegend().setEnabled(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.setExtraTopOffset(CHART_TOP_OFFSET);
        mChart.setExtraLeftOffset(CHART_LEFT_OFFSET);
        mChart.setExtraRightOffset(CHART_RIGHT_OFFSET);
        mChart.setExtraBottomOffset(CHART_BOTTOM_OFFSET);

        // Added before setAdapter, which older ListView versions require for header views.
        detailList.addHeaderView(mChart);

        detailList.setAdapter(new EventArrayAdapter(getActivity(), mEvents));

        // Checks the client's state, not the fragment's online flag.
        if (!mTelepassClient.isOnline()) {
            Toast.makeText(getContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Only updates the flag and the menu item's icon and title; it does not reload any data.
     */
    public void setOnline(boolean isOnline) {
        online = isOnline;

        if (online) {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_queue_white_24dp);
            mLineMenuItem.setTitle(R.string.action_online);
        } else {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_off_white_24dp);
            mLineMenuItem.setTitle(R.string.action_offline);
        }
    }

    /**
     * Builds the chart from mEvents and mChartWidth: one stacked bar and one x label per day from
     * the first event to today, padding days on both sides, and a scatter point for each open,
     * restore or suspend event. Any failure, such as an unparsable timestamp or an empty event
     * array, is caught and printed, and the chart keeps its previous data.
     */
    public void setData() {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat labelDateFormat = new SimpleDateFormat("d/M/yy");
            SimpleDateFormat inDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date firstEventDate = inDateFormat.parse(mEvents[mEvents.length - 1].getTimestamp());
            // The timeline ends today, not at the newest event.
            Date lastEventDate = new Date();

            ArrayList<String> xLabels = new ArrayList<>();
            ArrayList<Entry> scatterOpenValues = new ArrayList<>();
            ArrayList<Entry> scatterSuspendedValues = new ArrayList<>();
            ArrayList<BarEntry> barValues = new ArrayList<>();
            long duration = lastEventDate.getTime() - firstEventDate.getTime();

            // One bar per day, with padding days on both sides scaled to the chart width
            int numDays = (int) TimeUnit.DAYS.convert(duration, TimeUnit.MILLISECONDS);
            // Padding spans 4 dp worth of days on each side. For example, 300 days, a density of 2
            // and a 1200 px width give 4 * 300 * 2 / 1200 = 2 padding days, so 304 bars in all.
            int numPaddingDays = (int) ((4 * numDays * TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()))
                    / mChartWidth);
            int numPaddedDays = numDays + numPaddingDays + numPaddingDays;

            calendar.setTime(firstEventDate);
            // Labels start numPaddingDays before the first event so that label i matches bar index
            // i.
            calendar.add(Calendar.DAY_OF_YEAR, -numPaddingDays);
            for (int currDay = 0; currDay < numPaddedDays; currDay++) {
                xLabels.add(labelDateFormat.format(calendar.getTime()));
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            float preStartValue = 0;
            float preEndValue = 0;
            int dayIndex = 0;
            int currDayIndex;
            // Left padding bars use only the second segment, drawn the same as suspended days.
            for (; dayIndex < numPaddingDays; dayIndex++) {
                barValues.add(new BarEntry(new float[]{0, CHART_BAR_BASE}, dayIndex));
            }

            int upOffset = 0;
            int offOffset = 0;

            // Walks from the earliest event. Each event first fills the days before it with the
            // state left by the previous event, then sets the state that its own day and later
            // days take.
            for (int itemIndex = mEvents.length - 1; itemIndex >= 0; itemIndex--) {
                Date date = inDateFormat.parse(mEvents[itemIndex].getTimestamp());

                // Midnight to midnight is an hour more or less across a daylight-saving change, so
                // the days are rounded.
                duration = date.getTime() - firstEventDate.getTime();
                int daysSinceFirst = (int) Math.round(duration / (double) TimeUnit.DAYS.toMillis(1));

                currDayIndex = numPaddingDays + daysSinceFirst;

                // When two events fall on the same day, this loop adds nothing, and the later
                // event's state wins for that day.
                for (; dayIndex < currDayIndex; dayIndex++) {
                    barValues.add(new BarEntry(new float[]{preStartValue, preEndValue}, dayIndex));
                }

                // Apertura and Ripristino both start an active period and Sospensione starts a
                // suspension. Events with other text add no point and leave the state unchanged.
                if (mEvents[itemIndex].getText().contains("Apertura")) {
                    preStartValue = CHART_BAR_BASE;
                    preEndValue = 0;

                    upOffset++;

                    // upOffset is 1 for the first open point, giving y = 1.0 + 1 * 1.2 = 2.2, then
                    // 1.0 for the second, alternating after that.
                    scatterOpenValues.add(new Entry(CHART_SCATTER_BASE + (upOffset % 2)
                            * CHART_SCATTER_FACTOR, currDayIndex, date));
                } else if(mEvents[itemIndex].getText().contains("Ripristino")) {
                    preStartValue = CHART_BAR_BASE;
                    preEndValue = 0;

                    upOffset++;

                    scatterOpenValues.add(new Entry(CHART_SCATTER_BASE + (upOffset % 2)
                            * CHART_SCATTER_FACTOR, currDayIndex, date));
                } else if(mEvents[itemIndex].getText().contains("Sospensione")) {
                    preStartValue = 0;
                    preEndValue = CHART_BAR_BASE;

                    offOffset++;

                    // Mirrors the open points below zero: -2.2 for the first suspension, -1.0 for
                    // the next.
                    scatterSuspendedValues.add(new Entry(-CHART_SCATTER_BASE
                            - (offOffset % 2) * CHART_SCATTER_FACTOR, currDayIndex, date));
                }
            }

            // Recomputed from the same two dates, so it equals the earlier numDays. The days up to
            // today take the state of the newest event.
            numDays = (int) TimeUnit.DAYS.convert(lastEventDate.getTime()
                    - firstEventDate.getTime(), TimeUnit.MILLISECONDS);
            currDayIndex = numPaddingDays + numDays;
            for (; dayIndex < currDayIndex; dayIndex++) {
                barValues.add(new BarEntry(new float[]{preStartValue, preEndValue}, dayIndex));
            }

            // Right padding, drawn like suspended days. The bar count now equals numPaddedDays and
            // matches xLabels.
            for (; dayIndex < numPaddedDays; dayIndex++) {
                barValues.add(new BarEntry(new float[]{0, CHART_BAR_BASE}, dayIndex));
            }


            BarData barData = new BarData();
            barData.setDrawValues(false);
            BarDataSet barDataSet = new BarDataSet(barValues, "stato");
            // Colors apply per stack segment: primary for the first (active) value and accent for
            // the second (suspended or padding).
            barDataSet.setColors(new int[]{getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorAccent)});
            // No gap between bars, so consecutive days form a continuous band.
            barDataSet.setBarSpacePercent(0);
            barDataSet.setDrawValues(false);
            barData.addDataSet(barDataSet);

            ScatterData scatterData = new ScatterData();
            scatterData.setDrawValues(false);
            ScatterDataSet scatterDataSet = new ScatterDataSet(scatterOpenValues, "attivo");
            scatterDataSet.setColor(getResources().getColor(R.color.colorPrimary));
            scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            float circlesRadius = 7.5f;
            scatterDataSet.setScatterShapeSize(circlesRadius);
            scatterDataSet.setDrawValues(true);
            scatterDataSet.setValueTextSize(10);
            // The label shows the event Date stored in the entry's data, not the y value.
            scatterDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry,
                                                int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return outDateFormat.format((Date) entry.getData());
                }
            });
            scatterData.addDataSet(scatterDataSet);
            scatterDataSet = new ScatterDataSet(scatterSuspendedValues, "sospeso");
            scatterDataSet.setColor(getResources().getColor(R.color.colorAccent));
            scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            scatterDataSet.setScatterShapeSize(circlesRadius);
            scatterDataSet.setDrawValues(true);
            scatterDataSet.setValueTextSize(10);
            scatterDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry,
                                                int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return outDateFormat.format((Date) entry.getData());
                }
            });
            scatterData.addDataSet(scatterDataSet);

            // xLabels has numPaddedDays entries, one per bar.
            CombinedData combinedData = new CombinedData(xLabels);
            combinedData.setData(barData);
            combinedData.setData(scatterData);

            mChart.setData(combinedData);
            mChart.invalidate();
            mChart.animateX(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each event's timestamp and text in an event_list_item row. The layout passed to super
     * is never inflated, because getView supplies its own rows.
     */
    public class EventArrayAdapter extends ArrayAdapter<TelepassClient.EventEntry> {

        private final LayoutInflater mInflater;

        public EventArrayAdapter(Context context, TelepassClient.EventEntry[] events) {
            super(context, android.R.layout.simple_list_item_1, events);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // Inflates a row only when the list has no recycled view to reuse.
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.event_list_item, parent, false);
            } else {
                rowView = convertView;
            }

            TelepassClient.EventEntry event = getItem(position);

            ((TextView) rowView.findViewById(R.id.event_timestamp))
                    .setText(event.getTimestamp());
            ((TextView) rowView.findViewById(R.id.event_text))
                    .setText(event.getText());

            return rowView;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails early with a message naming the activity when the host does not implement the
            // listener.
            mCallback = (OnReloadListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReloadListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.contract, menu);

        // Kept for setOnline, which changes this item's icon and title.
        mLineMenuItem = menu.findItem(R.id.action_line);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection goes to the default handling.
        switch (item.getItemId()) {
        }

        return super.onOptionsItemSelected(item);
    }
}
