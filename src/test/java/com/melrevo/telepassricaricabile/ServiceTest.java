/*
 * Runs TelepassService under Robolectric and checks which notifications it posts, read back
 * through the shadow of the NotificationManager. The low-credit test sets a threshold on the
 * settings screen, refreshes the home, and then runs every service start that has been queued
 * since. The news test starts the service itself, then dismisses the news dialog on the login
 * screen. A third test calls the static isLowCredit comparison directly. The TestApp site rule
 * wraps every test.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * TelepassService run with the intents the app sends, and the settings screen that sets its
 * low-credit threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule
    public final TestApp.Site site = new TestApp.Site();
    /**
     * Looked up again in setUp because Robolectric gives each test a new application, and with it
     * a new NotificationManager.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = shadowOf((NotificationManager) TestApp.application()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs every service start the app has asked for. */
    private static void runStartedServices() {
        // Robolectric only records startService calls, so nothing runs until this loop replays
        // them.
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty (null).
        while ((intent = shadowOf(TestApp.application()).getNextStartedService()) != null) {
            // Each queued intent gets a new service instance, created and then started with flags
            // 0 and start id 1.
            Robolectric.buildService(TelepassService.class, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Opens settings through the drawer and builds SettingsActivity from the intent that
     * MainActivity started. It types the threshold and saves; an empty string clears the stored
     * value. The final assertion checks that saving closed the screen.
     */
    private void setThreshold(MainActivity main, String threshold) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                TestApp.nextStarted(main)).setup().get();
        ((EditText) settings.findViewById(R.id.settings_low_credit)).setText(threshold);
        settings.findViewById(R.id.settings_save_button).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Refreshes the contract and waits for the home, so that runStartedServices afterwards sees
     * whatever starts the reload queued.
     */
    private static void reloadHome(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        TestApp.waitForHome(main);
    }

    @Test
    public void thresholdAboveTheCreditGivesALowCreditNotificationAndAClearedOneNone() {
        MainActivity main = TestApp.signIn();
        // With no threshold stored yet, a credit of 25,30 posts no low-credit notification.
        runStartedServices();
        assertNull(notifications.getNotification(TelepassService.LOW_CREDIT_NOTIFICATION_ID));
        assertEquals("25,30", TestApp.application().getAppContractCredit("RT00012345", "9400123456"));

        // 30 is above 25,30, so the next service run should report low credit.
        setThreshold(main, "30");
        assertEquals("30", TestApp.application().getLowContractCredit("RT00012345", "9400123456"));
        reloadHome(main);
        runStartedServices();
        Notification low = notifications.getNotification(TelepassService.LOW_CREDIT_NOTIFICATION_ID);
        assertNotNull(low);
        assertTrue(shadowOf(low).getContentText().toString().contains("9400123456"));
        assertTrue(shadowOf(low).getContentText().toString().contains("25,30"));

        ((NotificationManager) TestApp.application().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancelAll();
        // cancelAll was called first, so the null check below shows that nothing new was posted
        // once the threshold was cleared.
        setThreshold(main, "");
        assertNull(TestApp.application().getLowContractCredit("RT00012345", "9400123456"));
        reloadHome(main);
        runStartedServices();
        assertNull(notifications.getNotification(TelepassService.LOW_CREDIT_NOTIFICATION_ID));
    }

    @Test
    public void olderNewsRevisionIsNotifiedOnceAndTheNewsDialogsButtonRemovesIt() {
        MainApplication application = TestApp.application();
        // The stored revision is set one behind the app's news revision, so the news counts as
        // unseen.
        application.setCurrentNewsRevision(application.getNewsRevision() - 1);
        Intent signIn = new Intent(application, TelepassService.class).putExtra("src", 1);

        Robolectric.buildService(TelepassService.class, signIn).create().startCommand(0, 1);
        Notification news = notifications.getNotification(TelepassService.NEWS_NOTIFICATION_ID);
        assertNotNull(news);
        // A second start, with start id 2, must leave the very same notification object: the news
        // is announced once.
        Robolectric.buildService(TelepassService.class, signIn).create().startCommand(0, 2);
        assertSame(news, notifications.getNotification(TelepassService.NEWS_NOTIFICATION_ID));

        // The revision is still behind, so the login screen shows the news dialog under the tag
        // NewsDialogFragment.
        LoginActivity login = TestApp.launchLogin(null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager()
                .findFragmentByTag("NewsDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog leaves the fragment manager asynchronously, so the test waits until it is no
        // longer added.
        TestApp.waitUntil(() -> !dialog.isAdded());
        assertNull(notifications.getNotification(TelepassService.NEWS_NOTIFICATION_ID));
        assertEquals(application.getNewsRevision(), application.getCurrentNewsRevision());
    }

    @Test
    public void creditIsLowOnlyBelowASetThreshold() {
        // Credits use a comma for decimals: 25,30 is below 30, and below the threshold 25.50,
        // which uses a dot.
        assertTrue(TelepassService.isLowCredit("25,30", "30"));
        assertTrue(TelepassService.isLowCredit("25,30", "25.50"));
        // An equal value is not low, and 1.234,56 is read as 1234.56, which is above 1000.
        assertFalse(TelepassService.isLowCredit("25,30", "25,30"));
        assertFalse(TelepassService.isLowCredit("1.234,56", "1000"));
        // A negative credit is below a zero threshold, and a null threshold (none set) is never
        // low.
        assertTrue(TelepassService.isLowCredit("-3,00", "0"));
        assertFalse(TelepassService.isLowCredit("25,30", null));
    }
}
