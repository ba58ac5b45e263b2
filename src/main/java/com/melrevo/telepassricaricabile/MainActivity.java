/*
 * Runs the main screen: a navigation drawer whose header shows the user and the selected contract,
 * a content container, a floating action button and an optional ad banner. Choosing a contract
 * starts ContractLoadTask, which loads the contract through the shared TelepassClient on a worker
 * thread, either online or offline. A successful load starts TelepassService and shows the home
 * section; a failed load shows the error screen. mContractLoadTask is non-null while a load runs,
 * and selectContract ignores new picks until onPostExecute or onCancelled clears it. The title and
 * the contract code survive recreation, and the restored code is matched against the contracts the
 * client has already loaded.
 */
package com.melrevo.telepassricaricabile;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FloatingActionButtonActivity, OnReloadListener {
    static final String TITLE = "title";
    /**
     * Also used as the Crashlytics key in selectContract, so crash reports carry the contract
     * being loaded.
     */
    static final String CONTRACT_CODE = "contractCode";

    private MainApplication mainApplication;
    private DrawerLayout mDrawerLayout;
    private Fragment mFragment;
    private String[] mFragmentTitles;
    private FloatingActionButton fab;
    private MenuItem mLineMenuItem;
    private AdView mAdView;

    private TelepassClient mTelepassClient;
    private String mTitle;
    private String mContractCode;
    /**
     * Snapshot of the client's contracts taken in onCreate; an index into this array doubles as
     * the menu item id in group_contracts.
     */
    private TelepassClient.ContractEntry[] mContracts;
    /**
     * The contract loaded last or now; the background task reads it, reload reloads it and
     * selectFragment appends its number to the title.
     */
    private TelepassClient.ContractEntry mLoadingContract;
    private String mUsername;

    private NavigationView mNavigationView;
    private View mNavigationHeaderView;
    private TextView mNavUsername;
    private TextView mNavContract;
    private ImageView mNavDropIcon;
    /**
     * True while the drawer lists contracts in place of the section and extra groups.
     */
    private boolean mNavContractsGroupVisible;
    private Drawable mDropDownDrawable;
    private Drawable mDropUpDrawable;

    private ContractLoadTask mContractLoadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mainApplication = (MainApplication)getApplication();

        mFragment = null;

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing unless the current fragment implements OnFabClickListener.
                if(mFragment != null && mFragment instanceof OnFabClickListener) {
                    ((OnFabClickListener)mFragment).onFabClick(view);
                }
            }
        });


        // mAdView stays null when the banner is removed, which onResume checks; otherwise the view
        // becomes visible only once an ad has arrived.
        if (!BillingManager.getInstance().isBannerRemoved()) {
            mAdView = (AdView)findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }

            });
        }

        mTitle = getTitle().toString();
        mContractCode = null;
        mTelepassClient = mainApplication.getTelepassClient();

        // Reads under the client's lock, the same lock ContractLoadTask holds while loading, so
        // the username and contracts are never read halfway through a load.
        synchronized(mTelepassClient) {
            mUsername = mTelepassClient.getUsername();
            mContracts = mTelepassClient.getLoadedContracts();
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TITLE)) {
                mTitle = savedInstanceState.getString(TITLE);
                setTitle(mTitle);
            }

            if (savedInstanceState.containsKey(CONTRACT_CODE)) {
                mContractCode = savedInstanceState.getString(CONTRACT_CODE);
            }

            // After recreation the fragment manager has already restored the shown fragment, if
            // any. It is taken as the current one so FAB clicks and reload keep reaching it.
            mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // Indexed by the selectFragment position, 0 to 4.
        mFragmentTitles = getResources().getStringArray(R.array.fragments_array);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Collapses an open contract list on close, so the next opening shows the sections
                // again.
                if(mNavContractsGroupVisible) {
                    onNavDrop();
                }

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNavigationView.setCheckedItem(R.id.nav_home);

        mNavigationHeaderView = mNavigationView.getHeaderView(0);
        mNavUsername = (TextView)mNavigationHeaderView.findViewById(R.id.nav_username);
        mNavContract = (TextView)mNavigationHeaderView.findViewById(R.id.nav_contract);
        mNavDropIcon = (ImageView)mNavigationHeaderView.findViewById(R.id.nav_dropIcon);

        mNavContractsGroupVisible = false;

        mNavUsername.setText(mUsername);
        if(mContracts != null && mContracts.length > 0) {
            // With no restored code the first contract is loaded. With a restored code, the
            // matching contract is only shown in the header and kept as mLoadingContract, with no
            // new load, unless the check below applies.
            if(mContractCode == null){
                selectContract(mContracts[0]);

            } else {
                for(int i = 0; i < mContracts.length; i++) {
                    // If several contracts share the code, the last match wins.
                    if(mContracts[i].getCode().compareTo(mContractCode) == 0) {
                        mLoadingContract = mContracts[i];
                        mNavContract.setText(mContracts[i].getNumber());
                    }
                }

                // A load cut short by the recreation left only its spinner, so it runs again.
                if (mFragment instanceof LoadingFragment && mLoadingContract != null) {
                    selectContract(mLoadingContract);
                }
            }
        }

        if (!BillingManager.getInstance().isBannerRemoved()) {
            mNavigationView.getMenu().findItem(R.id.nav_remove_banner).setVisible(true);
        }

        // The dropdown is built only for more than one contract; with a single contract the header
        // is not clickable and the drop drawables stay null.
        if(mContracts != null && mContracts.length > 1) {
            mDropDownDrawable = getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);
            mDropDownDrawable.setColorFilter(getResources().getColor(R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);
            mDropUpDrawable = getResources().getDrawable(R.drawable.ic_arrow_drop_up_black_24dp);
            mDropUpDrawable.setColorFilter(getResources().getColor(R.color.abc_primary_text_material_dark), PorterDuff.Mode.SRC_IN);
            mNavDropIcon.setImageDrawable(mDropDownDrawable);
            mNavDropIcon.setVisibility(View.VISIBLE);
            mNavDropIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrop();
                }
            });

            for(int i = 0; i < mContracts.length; i++) {
                // The item id is the array index i, which onNavigationItemSelected uses to pick
                // mContracts[id].
                mNavigationView.getMenu().add(R.id.group_contracts, i, Menu.NONE, mContracts[i].getNumber())
                        .setIcon(R.drawable.ic_account_balance_wallet_black_24dp);
            }

            mNavUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrop();
                }
            });

            mNavContract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrop();
                }
            });

            // Starts with the contract list hidden and the normal groups shown, matching
            // mNavContractsGroupVisible = false.
            mNavigationView.getMenu().setGroupVisible(R.id.group_contracts, mNavContractsGroupVisible);
            mNavigationView.getMenu().setGroupVisible(R.id.group_menu, !mNavContractsGroupVisible);
            mNavigationView.getMenu().setGroupVisible(R.id.group_extra, !mNavContractsGroupVisible);
        }
    }

    /**
     * Toggles between the contract list and the normal menu. The icon is chosen from the state
     * before the flip: an arrow up when the list is about to open and an arrow down when it is
     * about to close. It is reachable only when the dropdown was built, since onDrawerClosed calls
     * it only if the list is open.
     */
    private void onNavDrop() {
        if(mNavContractsGroupVisible) {
            mNavDropIcon.setImageDrawable(mDropDownDrawable);
        } else {
            mNavDropIcon.setImageDrawable(mDropUpDrawable);
        }

        mNavContractsGroupVisible = !mNavContractsGroupVisible;

        mNavigationView.getMenu().setGroupVisible(R.id.group_contracts, mNavContractsGroupVisible);
        mNavigationView.getMenu().setGroupVisible(R.id.group_menu, !mNavContractsGroupVisible);
        mNavigationView.getMenu().setGroupVisible(R.id.group_extra, !mNavContractsGroupVisible);
    }

    /**
     * A pick made while a load is running is dropped, not queued. Otherwise the header shows the
     * new number at once, the spinner replaces the content, and the task starts. Exceptions are
     * reported silently rather than thrown.
     */
    private void selectContract(TelepassClient.ContractEntry contractEntry) {
        try {
            if (mContractLoadTask != null) {
                return;
            }

            mLoadingContract = contractEntry;
            mContractCode = contractEntry.getCode();
            mNavContract.setText(contractEntry.getNumber());


            Crashlytics.setString(CONTRACT_CODE, mContractCode);

            showProgress();

            mContractLoadTask = new ContractLoadTask();
            mContractLoadTask.execute((Void) null);
        } catch (Exception e) {
            CrashReporter.handleSilentException(e);
        }
    }

    /**
     * doInBackground runs on a worker thread, while onPostExecute and onCancelled run on the UI
     * thread and may touch the views.
     */
    public class ContractLoadTask extends AsyncTask<Void, Void, Boolean> {

        private TelepassClient.ContractDetailEntry mContractDetail;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                TelepassClient client = mainApplication.getTelepassClient();

                // Holds the client lock for the whole load, so onCreate in a new instance can't
                // read half-updated contracts.
                synchronized (client) {
                    if (client.isOnline()) {
                        mContractDetail = client.loadContract(mLoadingContract);
                    } else {
                        mContractDetail = client.loadOfflineContract(mLoadingContract);
                    }
                }

                // A null detail counts as a failure, and so does an exception.
                return mContractDetail != null;
            } catch (Exception e) {
                CrashReporter.handleSilentException(e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a later selectContract, including one from the error screen,
            // can start a new load.
            mContractLoadTask = null;

            if (success) {
                // Re-enables the drawer controls that showProgress disabled.
                mNavigationView.setEnabled(true);
                mNavContract.setEnabled(true);
                mNavDropIcon.setEnabled(true);
                mNavUsername.setEnabled(true);
                mNavigationView.setCheckedItem(R.id.nav_home);

                // Passes the credit the client holds right after this load.
                startService(TelepassService.GetContractIntent(MainActivity.this, mLoadingContract,
                        mainApplication.getTelepassClient().getContractCredit(), 6));

                selectFragment(0);
            } else {
                showError();
            }
        }

        @Override
        protected void onCancelled() {
            mContractLoadTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A null code is still stored under the key; on restore getString then returns null, so
        // onCreate loads the first contract.
        savedInstanceState.putString(TITLE, mTitle);
        savedInstanceState.putString(CONTRACT_CODE, mContractCode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // restoreMenu needs this item, so it must be set before restoreMenu runs.
        mLineMenuItem = menu.findItem(R.id.action_line);
        restoreActionBar();
        restoreMenu();

        return true;
    }

    /**
     * Shows the client's mode in the action item and the bar colour: the primary colour and a
     * cloud icon when online, the accent colour and a crossed-out cloud when offline.
     */
    private void restoreMenu() {
        ActionBar actionBar = getSupportActionBar();

        if (mainApplication.getTelepassClient().isOnline()) {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_queue_white_24dp);
            mLineMenuItem.setTitle(R.string.action_online);
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        } else {
            mLineMenuItem.setIcon(R.drawable.ic_cloud_off_white_24dp);
            mLineMenuItem.setTitle(R.string.action_offline);
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            reload();
            return true;
        } else if(id == R.id.action_line) {
            // Flips the shared client's mode, so reload fetches in the new mode; the toast reads
            // the mode after the flip.
            mTelepassClient.setOnline(!mTelepassClient.isOnline());
            reload();

            Toast.makeText(getApplicationContext(),
                    mainApplication.getTelepassClient().isOnline()
                            ? R.string.action_online : R.string.action_offline,
                    Toast.LENGTH_LONG
            ).show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReload() {
        reload();
    }

    /**
     * On home or error the whole contract is reloaded; another fragment implementing
     * OnReloadListener reloads itself; any other fragment only gets the menu refreshed.
     */
    private void reload() {
        restoreMenu();

        if(mFragment instanceof  HomeFragment || mFragment instanceof  ErrorLoadingFragment) {
            selectContract(mLoadingContract);
        } else if(mFragment instanceof OnReloadListener) {
            ((OnReloadListener) mFragment).onReload();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // Contract items are told apart by their group, and their id is the index into mContracts.
        if(item.getGroupId() == R.id.group_contracts) {
            selectContract(mContracts[id]);
        } else if(id == R.id.nav_home) {
            selectFragment(0);
        } else if(id == R.id.nav_trips) {
            selectFragment(1);
        } else if(id == R.id.nav_charges) {
            selectFragment(2);
        } else if(id == R.id.nav_license_plates) {
            selectFragment(3);
        } else if(id == R.id.nav_account_activity) {
            selectFragment(4);
        } else if(id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if(id == R.id.nav_remove_banner){
            startActivity(new Intent(this, RemoveBannerActivity.class));
        } else if(id == R.id.nav_exit) {
            // Logout opens the login screen with the extra action=logout and finishes this
            // activity, so Back does not return here.
            Intent intent = new Intent(this, LoginActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("action", "logout");
            intent.putExtras(bundle);

            startActivity(intent);
            finish();
        }

        // Closing after every pick also fires onDrawerClosed, which collapses an open contract
        // list.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Positions 0 to 4 map to the sections, and anything else falls back to home. The FAB is
     * hidden on each switch, and fragments show it again through setFabVisibility. The title is
     * stored in mTitle for restoreActionBar to apply. For example, position 1 with contract number
     * 123 gives mFragmentTitles[1] + " - 123".
     */
    private void selectFragment(int position) {
        fab.setVisibility(View.GONE);

        if(position == 0) {
            mFragment = new HomeFragment();
        } else if(position == 1) {
            mFragment = new TripListFragment();
        } else if(position == 2) {
            mFragment = new ChargeListFragment();
        } else if(position == 3) {
            mFragment = new LicensePlateListFragment();
        } else if(position == 4) {
            mFragment = new AccountActivityListFragment();
        } else {
            mFragment = new HomeFragment();
        }

        mTitle = mFragmentTitles[position];

        if(mLoadingContract != null && mLoadingContract.getNumber() != null) {
            mTitle += " - " + mLoadingContract.getNumber();
        }

        try {
            // A load may end while the activity is away, after its state was saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the drawer and header controls so no other contract or section can be picked during
     * a load. It uses a plain commit because it runs from user actions or onCreate, while the
     * state can still change.
     */
    private void showProgress() {
        mNavigationView.setEnabled(false);
        mNavUsername.setEnabled(false);
        mNavContract.setEnabled(false);
        mNavDropIcon.setEnabled(false);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoadingFragment()).commit();
    }

    /**
     * The navigation view stays disabled, but the header controls are enabled, so the user can
     * open the contract list and pick another contract.
     */
    private void showError() {
        mNavigationView.setEnabled(false);
        mNavContract.setEnabled(true);
        mNavDropIcon.setEnabled(true);
        mNavUsername.setEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ErrorLoadingFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a banner removal made on another screen takes effect when
        // the user comes back.
        if (BillingManager.getInstance().isBannerRemoved()) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }

            if (mNavigationView != null) {
                mNavigationView.getMenu().findItem(R.id.nav_remove_banner).setVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an analytics event on each start, and onStop logs the matching stop.
        mainApplication.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mainApplication.reportActivityStop(this);
    }

    @Override
    public void setFabImageResource(@DrawableRes int drawableResId) {
        fab.setImageResource(drawableResId);
    }

    @Override
    public void setFabVisibility(int visibility) {
        fab.setVisibility(visibility);
    }
}
