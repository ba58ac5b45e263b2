/*
 * Shows a paged list of charges under a header bar chart of the last twelve months' totals, both
 * fed by the application's shared client. The inner adapter loads pages in the background. The
 * first load fetches or reuses all charges and returns the first page, and later loads return the
 * next page. When a load finishes, the footer is dropped if no page remains, or one more page is
 * requested while the footer is still on screen. The mIsLoading flag is shared by the scroll
 * listener, reload and the post-load runnable, so a new load starts only when none is running. The
 * chart is redrawn when its width changes and after a fresh first page.
 */
package com.melrevo.telepassricaricabile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host activity must implement FloatingActionButtonActivity and OnReloadListener, as the casts
 * below require.
 */
public class ChargeListFragment extends ListFragment implements OnFabClickListener, OnReloadListener {
    /**
     * Height in dp, converted to pixels for the chart's layout params.
     */
    public static final float CHART_HEIGHT = 150.0f;

    private ChargeListLoaderAdapter mAdapter;
    private View mEmptyView;
    private View mHeaderView;
    private View mFooterView;
	/**
	 * Kept from onCreate so the first background load can reuse charges the client already holds
	 * after the fragment is recreated; the adapter's clear sets it to null to force a fresh fetch.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * Set when a load is requested and cleared by the runnable posted from onLoadFinished; reload
	 * and the scroll listener start no load while it is true.
	 */
	private boolean mIsLoading;
    /**
     * Set once the last page arrived and the footer was removed, so onActivityCreated does not add
     * it back when the view is recreated; reload resets it.
     */
    private boolean mFooterViewRemoved;
	private ListView mListView;
	private SimpleDateFormat mMonthDateFormat;
    private BarChart mChart;
    private MainApplication mainApplication;
    /**
     * Last nonzero chart width in pixels; setData divides it among the bars, and 0 means no real
     * size is known yet.
     */
    private float mChartWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mIsLoading = false;
        mFooterViewRemoved = false;

		// Bar labels: short month name and two-digit year in the default locale.
		mMonthDateFormat = new SimpleDateFormat("MMM yy");
        mainApplication = (MainApplication)getActivity().getApplication();

		mSavedInstanceState = savedInstanceState;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

        mHeaderView = inflater.inflate(R.layout.charge_list_header, null);
        mFooterView = inflater.inflate(R.layout.charge_list_footer, null);
        // The error layout with online and offline reload buttons doubles as the empty view;
        // onLoadFinished shows it only when no charges were loaded.
        mEmptyView = inflater.inflate(R.layout.fragment_loading_error, null);
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup)view).addView(mEmptyView);

        mEmptyView.findViewById(R.id.reload_online_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the client's mode before asking the host activity to reload, so the
                    // reload runs online.
                    mainApplication.getTelepassClient().setOnline(true);
                    ((OnReloadListener)getActivity()).onReload();
                    Toast.makeText(getActivity(), R.string.action_online, Toast.LENGTH_LONG).show();
                }
            }
        );

        mEmptyView.findViewById(R.id.reload_offline_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same sequence, but the reload runs with the client offline.
                    mainApplication.getTelepassClient().setOnline(false);
                    ((OnReloadListener)getActivity()).onReload();
                    Toast.makeText(getActivity(), R.string.action_offline, Toast.LENGTH_LONG).show();
                }
            }
        );

        // setData sizes the value text from the chart width, so data is only set once a real width
        // is known: whenever it changes, and after a fresh load (onLoadFinished). A width of 0 from
        // the first layout pass is skipped.
        mChart = new BarChart(getContext()) {
            @Override
            protected void onSizeChanged (int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (w > 0 && w != mChartWidth) {
                    mChartWidth = w;
                    ChargeListFragment.this.setData(mainApplication.getTelepassClient().getContractChargeMonths());
                }
            }
        };
        // Full width and a fixed height of CHART_HEIGHT dp in pixels; the next line adds a 16 px
        // bottom margin.
        mChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_HEIGHT, getResources()
                        .getDisplayMetrics())));
        ((LinearLayout.LayoutParams)mChart.getLayoutParams()).setMargins(0, 0, 0, 16);
        ((ViewGroup)mHeaderView).addView(mChart);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        // Only horizontal zoom and drag are allowed, so the twelve bars can be spread out while
        // the height scale stays fixed.
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setScaleXEnabled(true);
        mChart.setScaleYEnabled(false);

        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");

        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setDrawGridLines(false);
        // The hidden left axis still sets the value range; the bottom space adds room below the
        // lowest value.
        mChart.getAxisLeft().setSpaceBottom(30);
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getLegend().setEnabled(false);

        // Tells the user when the view is created in offline mode.
        if (!mainApplication.getTelepassClient().isOnline()) {
            Toast.makeText(getContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
        }
        
        return view;
    }

    /**
     * Builds the twelve-bar chart for the months ending with the current one and sizes the value
     * labels to fit a bar. It needs a nonzero mChartWidth and a charges array indexed as shown
     * below.
     */
    private void setData(TelepassClient.ChargeMonthEntry[] charges) {
        TextPaint chartTextPaint = new TextPaint();
        Calendar calendar = Calendar.getInstance();
        // Current month plus one, so (currentMonthIndex + i) % 12 starts one month after the
        // current month and reaches it at i = 11.
        int currentMonthIndex = calendar.get(Calendar.MONTH) + 1;
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        //go to first day of the first month
        calendar.set(Calendar.DAY_OF_MONTH, 01);
        // Eleven months back, so the twelfth label is the current month.
        calendar.add(Calendar.MONTH, -11);
        for (int i = 0; i < 12; i++) {
            // Example: in March MONTH is 2 and currentMonthIndex is 3, so i = 0..11 reads
            // charges[3] to charges[11], then charges[0], [1] and [2]. Meanwhile the labels run
            // from April of last year to March.
            int monthIndex = (currentMonthIndex + i) % 12;
            xVals.add(mMonthDateFormat.format(calendar.getTime()));
            yVals1.add(new BarEntry(new float[] {charges[monthIndex].getTotal().floatValue()}, i));
            calendar.add(Calendar.MONTH, 1);
        }

        BarDataSet set1;
        set1 = new BarDataSet(yVals1, "Trips");
        set1.setColor(getResources().getColor(R.color.colorPrimary));

        float entrySpace = set1.getBarSpace();
        // width available for each bar, bar spaces included
        float labelWidth = mChartWidth / (entrySpace * 11.0f + 12.0f);
        chartTextPaint.setTypeface(set1.getValueTypeface());
        float valueWidth = 0.0f;
        // Grows the text size by one pixel from 3 until the sample value is at least as wide as a
        // bar, stopping at 29.
        for (int i = 3; i < 30 && valueWidth < labelWidth; i++) {
            chartTextPaint.setTextSize(i);
            valueWidth = chartTextPaint.measureText("000,00");
        }
        // Steps back one pixel to the last size that still fit, then divides by density because
        // setValueTextSize takes dp; if the loop reached its cap, the size is 28 px.
        set1.setValueTextSize((chartTextPaint.getTextSize() - 1) / getResources().getDisplayMetrics().density);
        BarData data = new BarData(xVals);
        data.addDataSet(set1);
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Months without charges show no label instead of 0.00.
                if (value == 0)
                    return "";
                // Formats in the default locale, so the decimal mark can be a comma as in the
                // sizing sample.
                return String.format("%.2f", value);
            }
        });

        mChart.setData(data);
        mChart.invalidate();
        // Every call, including those from size changes, replays a three-second animation along
        // the X axis.
        mChart.animateX(3000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.charge_list, menu);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        switch (item.getItemId()) {
            default:break;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFabClick(View view) {
        Intent intent = new Intent(getActivity(), ChargeActivity.class);
        // Request code 1; onActivityResult reloads for any request and result code.
        startActivityForResult(intent, 1);
    }

    /**
     * Restarts paging from the first page and does nothing while a load is running. Clearing the
     * adapter resets its first-load flag and the saved state, so all charges are fetched again.
     * The footer removed after a final page is put back.
     */
    private void reload() {
        if (!mIsLoading) {
            setListShown(false);
            mEmptyView.setVisibility(View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(View.GONE);
            mAdapter.clear();
            mFooterViewRemoved = false;
            if (mListView.getFooterViewsCount() == 0)
                mListView.addFooterView(mFooterView);

            mIsLoading = true;
            mAdapter.load();
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("");
        mListView = getListView();

        // The header (holding the chart) and the footer are fields that outlive the list view, so
        // each is added only when this list lacks it.
        if (mListView.getHeaderViewsCount() == 0)
            mListView.addHeaderView(mHeaderView);

        if (mListView.getFooterViewsCount() == 0 && !mFooterViewRemoved) {
            // The adapter is detached first, so the footer is added while the list has no adapter.
            setListAdapter(null);
            mListView.addFooterView(mFooterView);
        }

		boolean isNewAdapter = false;
		// The adapter is kept across view recreation; only a new one starts the loader and the
		// first load at the end of this method.
		if (mAdapter == null) {
			mAdapter = new ChargeListLoaderAdapter(getActivity(),
                    android.R.layout.simple_list_item_2, ((MainApplication)getActivity().getApplication())
                    .getTelepassClient());
			isNewAdapter = true;
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Requests the next page once scrolling stops with the footer on screen, meaning
                // the user reached the end.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mIsLoading &&
                        mFooterView.isShown()) {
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

        if (isNewAdapter) {
            setListShown(false);
            // Hides the list until the first page arrives; the loader is set up before the first
            // load is requested.
            mAdapter.initLoader(getLoaderManager());
            mIsLoading = true;
            mAdapter.load();
        }

        ((FloatingActionButtonActivity)getActivity()).setFabImageResource(R.drawable.ic_action_new);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reload();
    }

    @Override
    public void onReload() {
        reload();
    }

	/**
	 * Pages charges from the shared client into the list: onLoadInBackground supplies each page,
	 * and onLoadFinished updates the footer, empty view, FAB and chart.
	 */
	public class ChargeListLoaderAdapter extends ListLoaderAdapter<TelepassClient.ChargeEntry> {
		private final LayoutInflater mInflater;
		private TelepassClient mTelepassClient;
		/**
		 * Bound to the thread that builds the adapter; used to defer the end-of-load step to a
		 * later pass of that thread's message queue.
		 */
		private Handler mHandler = new Handler();
        /**
         * True until the first page is requested; clear sets it again.
         */
        private boolean mIsFirstLoad = true;
        
		public ChargeListLoaderAdapter(Context context, int resource, TelepassClient telepassClient) {
			super(context, resource);
			
			this.mTelepassClient = telepassClient;			
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void clear() {
			super.clear();
			mIsFirstLoad = true;
			mSavedInstanceState = null;
		}
		
		@Override
		public TelepassClient.ChargeEntry[]	onLoadInBackground() {
			try {
				// Locks the client so the first-load fetch and page reads don't interleave with
				// other code holding the same lock.
				synchronized (mTelepassClient) {
					if (mIsFirstLoad) {
						mIsFirstLoad = false;

						// Fetches everything again unless the fragment was recreated and the
						// client still holds charges. The fetch is passed the client's current
						// online flag, and the contract info is then requested from the service.
						if (mSavedInstanceState == null ||
                                mTelepassClient.getContractCharges() == null ||
                                mTelepassClient.getContractCharges().length == 0) {
							mTelepassClient.loadContractAllCharges(mTelepassClient.isOnline());

							//load info
                            getActivity().startService(TelepassService.GetContractIntent(getContext(),
                                    mTelepassClient.getContract(), mTelepassClient.getContractCredit(),
                                    6));
						}

                        // First page of the loaded charges; later calls take the next page.
                        return mTelepassClient.getContractFirstCharges();
                    } else {
                        return mTelepassClient.getContractNextCharges();
					}
				}
			} catch (Exception e) {
                // Failures are reported without crashing, and the load yields an empty page.
                CrashReporter.handleSilentException(e);
            }

            return new TelepassClient.ChargeEntry[] {};
		}

		@Override
		public void onLoadFinished(Loader<TelepassClient.ChargeEntry[]> loader,
				TelepassClient.ChargeEntry[] data) {
            // With no pages left, the footer goes away, so the scroll listener and the posted
            // runnable stop requesting more.
            if (!mTelepassClient.hasContractNextCharges()) {
                mFooterViewRemoved = true;
                mListView.removeFooterView(mFooterView);
            }

            // An empty result shows the reload buttons; the FAB appears only when there are
            // charges.
            mEmptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(
                    getCount() != 0 ? View.VISIBLE : View.GONE);

            // A first page means the charges were loaded anew, so a chart already sized is redrawn.
            if (mChartWidth > 0 && getCount() == data.length) {
                setData(mTelepassClient.getContractChargeMonths());
            }

			// The list should now be shown.
			if (isResumed())
				setListShown(true);
			else
				setListShownNoAnimation(true);

			// Posting lets the list lay out the new rows first. If the footer is still visible
			// afterwards, as when one page doesn't fill the screen, the next page is requested at
			// once.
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
		public void onLoaderReset(Loader<TelepassClient.ChargeEntry[]> loader) {
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; only a missing convertView is inflated, and the four text fields
			// are looked up and filled on every call.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.charge_list_item, parent, false);
			
			TelepassClient.ChargeEntry charge = getItem(position);
			
			TextView timestampTextView = (TextView)convertView.findViewById(R.id.charge_timestamp);
			timestampTextView.setText(charge.getTimestamp());
			
			TextView channelTextView = (TextView)convertView.findViewById(R.id.charge_channel);
			channelTextView.setText(charge.getChannel());
			
			TextView numberTextView = (TextView)convertView.findViewById(R.id.charge_number);
			numberTextView.setText(charge.getNumber());
			
			TextView amountTextView = (TextView)convertView.findViewById(R.id.charge_amount);
			amountTextView.setText(charge.getAmount());

			return convertView;
		}
	}
}
