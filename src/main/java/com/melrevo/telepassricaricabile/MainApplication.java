/*
 * Application object holding process-wide state: the single TelepassClient shared by the
 * activities, with its storage path set to the app's files directory, plus revision counters and
 * per-contract values kept in SharedPreferences. onCreate sets things up in order: crash
 * reporting, preferences, revisions, the PDF resource loader, the client and billing.
 * loadRevisions needs sharedPref to be assigned first. Every setter writes with commit, which
 * saves before it returns.
 */
package com.melrevo.telepassricaricabile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {
    private SharedPreferences sharedPref = null;

    private TelepassClient telepassClient = null;

    /**
     * Each pair holds the revision built into this code (mAppRevision, mEulaRevision,
     * mNewsRevision) next to the revision stored in preferences (the mCurrent fields).
     */
    private int mAppRevision;
    private int mCurrentAppRevision;
    private int mEulaRevision;
    private int mCurrentEulaRevision;
    private int mNewsRevision;
    private int mCurrentNewsRevision;
    /**
     * Kept only in memory, so it starts false on each process start.
     */
    private boolean mNewsNotified;
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        CrashReporter.init(this);

        sharedPref = getApplicationContext().getSharedPreferences("com.melrevo.telepassricaricabile", Context.MODE_PRIVATE);

        loadRevisions();

        mNewsNotified = false;

        // The trips PDF reader needs its fonts and glyph lists from the assets.
        PDFBoxResourceLoader.init(getApplicationContext());

        telepassClient = new TelepassClient();
        telepassClient.setPath(getFilesDir());

        BillingManager.getInstance().init(this);
    }

    /**
     * Migrates older installs. If no appRevision is stored (-1) and the login preferences hold
     * autoLogin, all three revisions are stored as 1 and autoLogin is removed; if they hold
     * saveCredentials, all three are stored as 2. On a fresh install nothing is stored, so the
     * values read back stay -1. Then only the app revision is brought up to the build's
     * versionCode. For example, with autoLogin present and versionCode 30, the result is app 30,
     * EULA 1 and news 1.
     */
    private void loadRevisions() {
        SharedPreferences loginPreferences = getApplicationContext().getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);

        try {
            mAppRevision = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.handleSilentException(e);
            // Fallback used only when the package info lookup fails.
            mAppRevision = 26;
        }

        mEulaRevision = 2;
        mNewsRevision = 11;

        if (sharedPref.getInt("appRevision", -1) == -1
                && loginPreferences.contains("autoLogin")) {

            mCurrentAppRevision = 1;
            mCurrentEulaRevision = 1;
            mCurrentNewsRevision = 1;

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("appRevision", mCurrentAppRevision);
            editor.putInt("eulaRevision", mCurrentEulaRevision);
            editor.putInt("newsRevision", mCurrentNewsRevision);
            editor.commit();

            editor = loginPreferences.edit();
            editor.remove("autoLogin");
            editor.commit();
        } else if (sharedPref.getInt("appRevision", -1) == -1
                && loginPreferences.contains("saveCredentials")) {

            mCurrentAppRevision = 2;
            mCurrentEulaRevision = 2;
            mCurrentNewsRevision = 2;

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("appRevision", mCurrentAppRevision);
            editor.putInt("eulaRevision", mCurrentEulaRevision);
            editor.putInt("newsRevision", mCurrentNewsRevision);
            editor.commit();
        }

        // commit above has already saved, so these reads see the migrated values.
        mCurrentAppRevision = sharedPref.getInt("appRevision", -1);
        mCurrentEulaRevision = sharedPref.getInt("eulaRevision", -1);
        mCurrentNewsRevision = sharedPref.getInt("newsRevision", -1);

        if(mCurrentAppRevision != mAppRevision) {
            setCurrentAppRevision(mAppRevision);
        }
    }

    public TelepassClient getTelepassClient() {
        return telepassClient;
    }

    public int getAppRevision() { return mAppRevision; }

    public int getCurrentAppRevision() { return mCurrentAppRevision; }

    public void setCurrentAppRevision(int currentVersionRevision) {
        this.mCurrentAppRevision = currentVersionRevision;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("appRevision", mCurrentAppRevision);
        editor.commit();
    }

    public int getEulaRevision() { return mEulaRevision; }

    public int getCurrentEulaRevision() { return mCurrentEulaRevision; }

    public void setCurrentEulaRevision(int currentVersionRevision) {
        this.mCurrentEulaRevision = currentVersionRevision;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("eulaRevision", mCurrentEulaRevision);
        editor.commit();
    }

    public int getNewsRevision() { return mNewsRevision; }

    public int getCurrentNewsRevision() { return mCurrentNewsRevision; }

    public void setCurrentNewsRevision(int currentVersionRevision) {
        this.mCurrentNewsRevision = currentVersionRevision;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("newsRevision", mCurrentNewsRevision);
        editor.commit();
    }

    public boolean getNewsNotified() {
        return mNewsNotified;
    }

    public void setNewsNotified(boolean newsNotified) {
        this.mNewsNotified = newsNotified;
    }

    /**
     * Hides the keyboard from the focused view; with nothing focused, it sets the window's soft
     * input mode to always hidden.
     */
    public void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = activity.getCurrentFocus();

        if (currentView != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public String getLowContractCredit(String code, String number) {
        // Keys are the prefix, then the code, a dash and the number; for example, code "C1" and
        // number "42" give "TCCLC1-42". Returns null when nothing is stored.
        return sharedPref.getString("TCCL" + code + "-" + number, null);
    }

    public void setLowContractCredit(String code, String number, String telepassPlusCredit) {

        SharedPreferences.Editor editor = sharedPref.edit();
        // Unlike the other credit setters, a null value removes the key.
        if(telepassPlusCredit == null) {
            editor.remove("TCCL" + code + "-" + number);
        } else {
            editor.putString("TCCL" + code + "-" + number, telepassPlusCredit);
        }

        editor.commit();
    }

    public String getAppContractCredit(String code, String number) {
        return sharedPref.getString("TCCA" + code + "-" + number, null);
    }

    public void setAppContractCredit(String code, String number, String telepassCredit) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("TCCA" + code + "-" + number, telepassCredit);
        editor.commit();
    }

    public String getServiceContractCredit(String code, String number) {
        return sharedPref.getString("TCCS" + code + "-" + number, null);
    }

    public void setServiceContractCredit(String code, String number, String telepassCredit) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("TCCS" + code + "-" + number, telepassCredit);
        editor.commit();
    }

    public long getLastCheckUpdateTime() {
        // 0 when no check time has ever been stored.
        return sharedPref.getLong("LCUT", 0);
    }

    public void setLastCheckUpdateTime(long lastCheckUpdateTime) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("LCUT", lastCheckUpdateTime);
        editor.commit();
    }

    public int getDeviceMonitorCount(String code, String number) {
        // 0 when no count has been stored for this contract.
        return sharedPref.getInt("DMC" + code + "-" + number, 0);
    }

    public void setDeviceMonitorCount(String code, String number, int deviceMonitorCount) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("DMC" + code + "-" + number, deviceMonitorCount);
        editor.commit();
    }

    public void reportActivityStart(Activity activity) {
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent("ActivityStart", null);
    }

    public void reportActivityStop(Activity activity) {
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent("ActivityStop", null);
    }
}
