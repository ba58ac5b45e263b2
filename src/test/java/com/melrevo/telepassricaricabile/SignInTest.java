/*
 * Drives sign-in and the screens after it through LoginActivity and MainActivity, with the TestApp
 * site rule around each test. The tests cover form validation and site errors, the first
 * contract's home and chart, signing in with saving off, rotating or leaving the app mid-load,
 * offline mode, the drawer's contract switcher, and logout. Background loads are awaited with
 * TestApp.waitUntil or waitForHome rather than fixed delays. Some tests hold the TelepassClient's
 * monitor while they change the activity's lifecycle, so that the change happens before the test
 * waits for the load's outcome. Calling site.stop() makes later site requests fail.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterDataSet;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final TestApp.Site site = new TestApp.Site();

    /**
     * Reads the text of the TextView with the given id under the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the login screen with the extra action=logout, so it shows the form instead of signing
     * in by itself, as a plain launch does after a sign-in.
     */
    private static Intent logoutIntent() {
        return new Intent(TestApp.application(), LoginActivity.class).putExtra("action", "logout");
    }

    @Test
    public void signInOpensTheFirstContractsHome() {
        // Italy's clocks change twice a year, so some events lie an hour off a whole day apart.
        TimeZone zone = TimeZone.getDefault();
        // setDefault changes the zone for every Calendar and SimpleDateFormat in the JVM. The
        // finally block puts back the earlier zone, so later tests do not inherit Rome time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            signInAndCheckTheHome();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void signInAndCheckTheHome() {
        MainActivity main = TestApp.signIn();

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("mrossi", text(header, R.id.nav_username));
        assertEquals("9400123456", text(header, R.id.nav_contract));
        assertEquals("9400123456", text(main.findViewById(R.id.contract_number), R.id.summary));
        assertEquals("25,30", text(main.findViewById(R.id.contract_credit), R.id.summary));

        ListView events = main.findViewById(R.id.contract_events);
        // Header views, which include the chart at position 0, are subtracted, leaving the five
        // event rows.
        assertEquals(5, events.getAdapter().getCount() - events.getHeaderViewsCount());
        CombinedData chart = ((CombinedChart) events.getChildAt(0)).getData();
        assertTrue(chart.getBarData().getDataSets().get(0).getYVals().size() >= 720);
        // The two marker sets hold 3 and 2 entries, which is one marker for each of the 5 events.
        assertEquals(3, chart.getScatterData().getDataSets().get(0).getYVals().size());
        assertEquals(2, chart.getScatterData().getDataSets().get(1).getYVals().size());
        // Each event's marker stands on the bar that is labelled with its date.
        for (ScatterDataSet markers : chart.getScatterData().getDataSets()) {
            for (Entry marker : markers.getYVals()) {
                // Each marker's data is its event date. Formatted as d/M/yy, it must equal the x
                // label at the marker's index, so an event on the 5th of March 2024 needs the
                // label 5/3/24 at that index.
                assertEquals(new SimpleDateFormat("d/M/yy").format(marker.getData()),
                        chart.getXVals().get(marker.getXIndex()));
            }
        }
    }

    @Test
    public void signInWithSavingOffNeedsNoCredentialInTheStore() {
        // The first sign-in deletes any credential an earlier one saved; the second finds none.
        for (int i = 0; i < 2; i++) {
            // Each round starts from the logout intent, so the form is shown and the credential is
            // not used automatically.
            LoginActivity login = TestApp.launchLogin(logoutIntent());
            ((CheckBox) login.findViewById(R.id.save_credentials_checkBox)).setChecked(false);
            TestApp.typeAndSignIn(login, TestApp.USERNAME, TestApp.PASSWORD);
            // On the second round nothing is stored, yet signing in still opens MainActivity.
            assertEquals(MainActivity.class.getName(),
                    TestApp.nextStarted(login).getComponent().getClassName());
        }
    }

    @Test
    public void turningTheScreenWhileTheContractLoadsStillEndsOnItsHome() {
        LoginActivity login = TestApp.launchLogin(null);
        TestApp.typeAndSignIn(login, TestApp.USERNAME, TestApp.PASSWORD);
        Intent intent = TestApp.nextStarted(login);
        ActivityController<MainActivity> controller;
        // The client's lock holds the load until the screen has turned.
        synchronized (TestApp.application().getTelepassClient()) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup().recreate();
        }
        // The recreated activity, not the first one, must be the one that reaches the home.
        TestApp.waitForHome(controller.get());
    }

    @Test
    public void aReloadThatEndsWhileTheAppIsAwayShowsItsOutcomeOnReturn() {
        MainActivity main = TestApp.signIn();
        // With the site up, the reload ends on HomeFragment. After site.stop(), the same steps end
        // on ErrorLoadingFragment.
        reloadWhileAway(main, HomeFragment.class);
        site.stop();
        reloadWhileAway(main, ErrorLoadingFragment.class);
    }

    /** Refreshes the contract and leaves the app before the load ends; on return, its outcome shows. */
    private static void reloadWhileAway(MainActivity main, Class<?> outcome) {
        // The refresh and the pause, save and stop all happen with the monitor held, so the
        // activity is already stopped when the load finishes.
        synchronized (TestApp.application().getTelepassClient()) {
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            TestApp.mainController.pause().saveInstanceState(new Bundle()).stop();
        }
        // The outcome fragment becomes the content while the activity is stopped.
        TestApp.waitUntil(() -> outcome.isInstance(TestApp.content(main)));
        TestApp.mainController.restart().resume();
        // After restart and resume, the outcome fragment must be resumed, meaning it is on screen
        // when the user returns.
        assertTrue(TestApp.content(main).isResumed());
    }

    @Test
    public void formRejectsEmptyAndShortFieldsWithoutSigningIn() {
        LoginActivity login = TestApp.launchLogin(null);

        // An empty username is reported as required. A four-character password is rejected as
        // invalid.
        TestApp.typeAndSignIn(login, "", "abcd");
        assertEquals(login.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password),
                ((EditText) login.findViewById(R.id.password)).getError().toString());

        // Swapping the two fields gives the opposite errors: four characters is too short for a
        // username, and an empty password is required.
        TestApp.typeAndSignIn(login, "abcd", "");
        assertEquals(login.getString(R.string.error_invalid_username),
                ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals(login.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The form stays visible and no activity was started, so neither attempt reached the site.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheFormsError() {
        LoginActivity login = TestApp.launchLogin(null);
        TestApp.typeAndSignIn(login, TestApp.USERNAME, "sbagliata");

        EditText password = login.findViewById(R.id.password);
        // The site answers asynchronously, so the error appears on the field only after the
        // sign-in task ends.
        TestApp.waitUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void unreachableSiteShowsTheErrorViewWhoseOfflineButtonSignsInFromSavedPages() {
        // An online sign-in first, so there are saved pages for the offline button to use once the
        // site is stopped.
        TestApp.signIn();
        site.stop();

        LoginActivity login = TestApp.launchLogin(logoutIntent());
        TestApp.typeAndSignIn(login, TestApp.USERNAME, TestApp.PASSWORD);
        View error = login.findViewById(R.id.login_error);
        TestApp.waitUntil(() -> error.getVisibility() == View.VISIBLE);

        error.findViewById(R.id.reload_offline_button).performClick();
        // The offline button switches the shared client to offline before MainActivity opens.
        assertFalse(TestApp.application().getTelepassClient().isOnline());
        MainActivity main = TestApp.openMain(TestApp.nextStarted(login));
        // The credit shown offline matches the credit loaded online earlier.
        assertEquals("25,30", text(main.findViewById(R.id.contract_credit), R.id.summary));
    }

    @Test
    public void cloudItemSwitchesTheModeAndRefreshReadsFromTheChosenSource() {
        LoginActivity login = TestApp.launchLogin(null);
        // action_line toggles the client's mode: the first click goes offline and shows an Offline
        // toast, and the second goes back online.
        shadowOf(login).clickMenuItem(R.id.action_line);
        assertFalse(TestApp.application().getTelepassClient().isOnline());
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
        shadowOf(login).clickMenuItem(R.id.action_line);
        assertTrue(TestApp.application().getTelepassClient().isOnline());

        MainActivity main = TestApp.signIn();
        site.stop();
        // With the site stopped, switching to offline still reaches the home.
        shadowOf(main).clickMenuItem(R.id.action_line);
        assertFalse(TestApp.application().getTelepassClient().isOnline());
        TestApp.waitForHome(main);

        // Switching back online makes the home reload from the stopped site, which ends on
        // ErrorLoadingFragment.
        shadowOf(main).clickMenuItem(R.id.action_line);
        TestApp.waitUntil(() -> TestApp.content(main) instanceof ErrorLoadingFragment);
    }

    @Test
    public void drawerSwitcherLoadsTheSecondContract() {
        MainActivity main = TestApp.signIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drop icon reveals the contract items in the drawer; the item with id 1 must now be
        // visible.
        nav.getHeaderView(0).findViewById(R.id.nav_dropIcon).performClick();
        assertTrue(nav.getMenu().findItem(1).isVisible());

        main.onNavigationItemSelected(nav.getMenu().findItem(1));
        // The old home is already a resumed HomeFragment, so the wait also requires the shown
        // number to differ from the first contract's.
        TestApp.waitUntil(() -> TestApp.content(main) instanceof HomeFragment && TestApp.content(main).isResumed()
                && !"9400123456".equals(text(main.findViewById(R.id.contract_number), R.id.summary)));
        // Index 1 of the loaded contracts is the one chosen through the item with id 1.
        String second = TestApp.application().getTelepassClient().getLoadedContracts()[1].getNumber();
        assertEquals(second, text(main.findViewById(R.id.contract_number), R.id.summary));
        assertEquals(second, text(nav.getHeaderView(0), R.id.nav_contract));
    }

    @Test
    public void logoutShowsTheFormAndALaterStartSignsInByItself() {
        MainActivity main = TestApp.signIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The exit item starts the logout intent and finishes MainActivity.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        Intent logout = TestApp.nextStarted(main);
        assertTrue(main.isFinishing());

        LoginActivity login = TestApp.launchLogin(logout);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The form keeps the username, and no activity is started while it is shown.
        assertEquals(TestApp.USERNAME, text(login.findViewById(R.id.login_form), R.id.username));
        assertNull(shadowOf(login).getNextStartedActivity());

        // A later plain launch, with no intent, goes straight on to MainActivity.
        LoginActivity restart = TestApp.launchLogin(null);
        assertEquals(MainActivity.class.getName(),
                TestApp.nextStarted(restart).getComponent().getClassName());
    }
}
