/*
 * Shows the plates of one device as a list loaded off the main thread, with a reload panel for
 * empty or failed loads and a floating action button for adding a plate. onActivityCreated builds
 * the adapter once, starts its loader and runs the first load. onLoadInBackground reads the device
 * from the client, online or offline, and turns its enabled and disabled plates into entries. The
 * loader callbacks append those entries, then onLoadFinished clears mIsLoading and picks which of
 * the list, panel and button to show. Tapping a plate or the button opens LicensePlateActivity,
 * and any result it returns triggers reload(), which empties the adapter and loads again.
 */
package com.melrevo.telepassricaricabile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class LicensePlateListFragment extends ListFragment implements
        OnFabClickListener, OnReloadListener {
    /**
     * Set true just before each load and cleared in onLoadFinished, so reload() ignores requests
     * while a load is still running.
     */
    private boolean mIsLoading;
    private MainApplication mainApplication;

    private ListView mListView;
    private View mEmptyView;
    private LicensePlateListLoaderAdapter mAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mIsLoading = false;
        // The cast needs the application to be MainApplication, whose client decides whether loads
        // go online or offline.
        mainApplication = (MainApplication)getActivity().getApplication();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The reload panel is inflated without a parent and added to the list fragment's root
        // view, so it shares the screen with the list and stays hidden until a load finishes with
        // no items.
        mEmptyView = inflater.inflate(R.layout.fragment_loading_error, null);
        mEmptyView.setVisibility(View.GONE);
        ((ViewGroup)view).addView(mEmptyView);

        // Switches the client to online mode and then asks the host activity to reload; the
        // activity must implement OnReloadListener or the cast throws.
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

        // Tells the user at view creation when the client is already in offline mode.
        if (!mainApplication.getTelepassClient().isOnline()) {
            Toast.makeText(getContext(), R.string.action_offline, Toast.LENGTH_LONG).show();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.license_plate_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFabClick(View v) {
        //Start license plate activity for a new plate
        Intent intent = new Intent(getActivity(), LicensePlateActivity.class);
        // The extras use the same keys as the update path in onActivityCreated: an empty number,
        // the default country, enabled, and action "insert".
        Bundle extras = new Bundle();
        extras.putString("number", "");
        extras.putString("country", getString(R.string.country_default));
        extras.putBoolean("enabled", true);
        extras.putString("action", "insert");
        intent.putExtras(extras);

        // Request code 1 is shared with updates; onActivityResult ignores it and reloads anyway.
        startActivityForResult(intent, 1);
    }

    /**
     * Needs mAdapter, so it only works once onActivityCreated has run.
     */
    private void reload() {
        if (!mIsLoading) {
            setListShown(false);
            mEmptyView.setVisibility(View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(View.GONE);
            // Clearing is required because the loader callbacks append results with add(); without
            // it every reload would duplicate the list.
            mAdapter.clear();
            mIsLoading = true;
            mAdapter.load();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty string keeps the fragment's built-in empty text from showing next to
        // mEmptyView.
        setEmptyText("");

        mListView = getListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                LicensePlateEntry licensePlateEntry = (LicensePlateEntry)getListAdapter().getItem(position);

                //Start license plate activity to update the selected plate
                Intent intent = new Intent(getActivity(), LicensePlateActivity.class);
                Bundle extras = new Bundle();
                extras.putString("number", licensePlateEntry.getNumber());
                extras.putString("country", licensePlateEntry.getCountry());
                extras.putBoolean("enabled", licensePlateEntry.getEnabled());
                extras.putString("action", "update");
                intent.putExtras(extras);

                startActivityForResult(intent, 1);
            }
        });

        // mAdapter outlives a recreated view while the fragment object is kept, so the loader is
        // set up and the first load started only when a new adapter is made.
        boolean adapterCreated = false;
        if (mAdapter == null) {
            mAdapter = new LicensePlateListLoaderAdapter(getActivity(),
                    android.R.layout.simple_list_item_2,
                    ((MainApplication)getActivity().getApplication()).getTelepassClient());
            adapterCreated = true;
        }

        setListAdapter(mAdapter);

        if (adapterCreated) {
            setListShown(false);
            // initLoader must come before load(), which calls into the loader that initLoader
            // assigns.
            mAdapter.initLoader(getLoaderManager());
            mIsLoading = true;
            mAdapter.load();
        }


        ((FloatingActionButtonActivity)getActivity()).setFabImageResource(R.drawable.ic_action_new);
    }

    /**
     * Reloads for every request and result code, cancelled results included.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reload();
    }

    @Override
    public void onReload() {
        reload();
    }

    /**
     * Fills the list from TelepassClient in the background and draws each entry with
     * license_plate_list_item.
     */
    public class LicensePlateListLoaderAdapter extends ListLoaderAdapter<LicensePlateEntry> {
        private TelepassClient mTelepassClient;

        private final LayoutInflater mInflater;
        private final String mLicensePlateEnabledText;
        private final String mLicensePlateDisabledText;

        private Handler mHandler = new Handler();

        public LicensePlateListLoaderAdapter(Context context, int textViewResourceId, TelepassClient telepassClient) {
            super(context, textViewResourceId);
            mTelepassClient = telepassClient;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLicensePlateEnabledText = getString(R.string.license_plate_enabled);
            mLicensePlateDisabledText = getString(R.string.license_plate_disabled);

        }

        /**
         * Runs on the loader's worker thread; the synchronized block keeps the device read from
         * overlapping other code that locks the same client.
         */
        @Override
        public LicensePlateEntry[] onLoadInBackground() {
            try {
                // Keyed by plate number in insertion order, so enabled plates come first and a
                // number found in both lists appears once, as enabled: enabled [AB123] and
                // disabled [AB123, CD456] give AB123 enabled, then CD456 disabled.
                LinkedHashMap<String, LicensePlateEntry> licensePlateEntries = new LinkedHashMap<>();
                TelepassClient.DeviceEntry deviceEntry = null;

                synchronized (mTelepassClient) {
                    if (mTelepassClient.isOnline())
                        deviceEntry = mTelepassClient.loadDevice();
                    else
                        deviceEntry = mTelepassClient.loadOfflineDevice();
                }

                for (TelepassClient.DeviceLicensePlateEntry deviceLicensePlateEntry : deviceEntry.getEnabledLicensePlates()) {
                    if (!licensePlateEntries.containsKey(deviceLicensePlateEntry.getNumber())) {
                        licensePlateEntries.put(deviceLicensePlateEntry.getNumber(),
                                new LicensePlateEntry(deviceLicensePlateEntry.getNumber(),
                                        deviceLicensePlateEntry.getCountry(),
                                        deviceLicensePlateEntry.getBeginDate(),
                                        deviceLicensePlateEntry.getEndDate(),
                                        true));
                    }
                }

                for (TelepassClient.DeviceLicensePlateEntry deviceLicensePlateEntry : deviceEntry.getDisabledLicensePlates()) {
                    if (!licensePlateEntries.containsKey(deviceLicensePlateEntry.getNumber())) {
                        licensePlateEntries.put(deviceLicensePlateEntry.getNumber(),
                                new LicensePlateEntry(deviceLicensePlateEntry.getNumber(),
                                        deviceLicensePlateEntry.getCountry(),
                                        deviceLicensePlateEntry.getBeginDate(),
                                        deviceLicensePlateEntry.getEndDate(),
                                        false));
                    }
                }

                return licensePlateEntries.values().toArray(new LicensePlateEntry[licensePlateEntries.values().size()]);
            } catch (Exception e) {
                CrashReporter.handleSilentException(e);
                return new LicensePlateEntry[0];
            }
        }

        /**
         * Runs on the main thread after the callbacks have added the new items, so getCount()
         * already counts them; zero items shows the reload panel and hides the add button.
         */
        @Override
        public void onLoadFinished(Loader<LicensePlateEntry[]> loader, LicensePlateEntry[] data) {
            mIsLoading = false;

            mEmptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            ((FloatingActionButtonActivity)getActivity()).setFabVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);

            // Animates the list back in only while the fragment is resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<LicensePlateEntry[]> loader) {

        }

        /**
         * Reuses convertView when given; the date column shows the begin date for enabled plates
         * and the end date for disabled ones.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.license_plate_list_item, parent, false);
            }

            LicensePlateEntry licensePlateEntry = getItem(position);
            ((TextView)convertView.findViewById(R.id.license_plate_number)).setText(licensePlateEntry.getNumber());
            ((TextView)convertView.findViewById(R.id.license_plate_country)).setText(licensePlateEntry.getCountry());
            if (licensePlateEntry.getEnabled()) {
                ((TextView)convertView.findViewById(R.id.license_plate_status)).setText(mLicensePlateEnabledText);
                ((TextView)convertView.findViewById(R.id.license_plate_date)).setText(licensePlateEntry.getBeginDate());
            } else {
                ((TextView)convertView.findViewById(R.id.license_plate_status)).setText(mLicensePlateDisabledText);
                ((TextView)convertView.findViewById(R.id.license_plate_date)).setText(licensePlateEntry.getEndDate());
            }

            return convertView;
        }
    }

    /**
     * One plate as shown in the list: number, country, begin and end dates as text, and whether it
     * is enabled.
     */
    public class LicensePlateEntry {
        private String mNumber;
        private String mCountry;
        private final String mBeginDate;
        private final String mEndDate;
        private boolean mEnabled;

        public LicensePlateEntry(String number, String country, String beginDate, String endDate, boolean enabled) {
            mNumber = number;
            mCountry = country;
            mBeginDate = beginDate;
            mEndDate = endDate;
            mEnabled = enabled;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            this.mNumber = number;
        }

        public String getCountry() {
            return mCountry;
        }

        public void setCountry(String country) {
            this.mCountry = country;
        }

        public String getBeginDate() {
            return mBeginDate;
        }

        public String getEndDate() {
            return mEndDate;
        }

        public boolean getEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            this.mEnabled = enabled;
        }
    }
}
