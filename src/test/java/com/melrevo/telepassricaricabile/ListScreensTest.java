/*
 * Tests the drawer's list screens on the sample account served by the Site rule. Trips page in
 * more on scrolling, keep their rows offline, export the contract's PDF and show a new trip once
 * back online. Charges reload after the recharge screen returns, plates are added, edited and
 * switched off, and account activity lists the contract's events. open selects a drawer item and
 * waits for a ListFragment with rows. rows flattens each row's text views into one string,
 * assertChart checks the header chart's twelve months against the client's month totals, and day
 * turns the sample's day offsets into dates.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The drawer's list screens, used as a new user would, on the site stand-in's sample account. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    @Rule
    public final TestApp.Site site = new TestApp.Site();
    private MainActivity main;
    private TelepassClient client;

    @Before
    public void setUp() throws Exception {
        main = TestApp.signIn();
        // The app's own client, so the assertions compare the screen with the data it loaded.
        client = TestApp.application().getTelepassClient();
    }

    @Test
    public void tripsPageOnScrollingWithTheMonthChartReadOfflineFromThePdfAndExportIt() throws Exception {
        ListFragment trips = open(R.id.nav_trips);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> firstPage = rows(trips);
        assertEquals(20, firstPage.size());
        assertEquals(day(12) + " 17:01 Brescia Ovest Autostrada 2,50", firstPage.get(0));
        TelepassClient.TripMonthEntry[] months = client.getContractTripMonths();
        // The expected bars are each month's trip total and reduction total, looked up in the
        // client's months by calendar month index.
        assertChart(trips, m -> new float[] {months[m].getTripsTotal().floatValue(),
                months[m].getReductionsTotal().floatValue()});

        ListView list = trips.getListView();
        // Scrolling to the last row makes the list fetch the next page. Each check idles the
        // looper by 100 ms until the adapter holds 30 rows.
        list.smoothScrollToPosition(list.getCount() - 1);
        TestApp.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return trips.getListAdapter().getCount() == 30;
        });
        assertEquals(day(169) + " 13:39 Piacenza Sud Autostrada 6,20", rows(trips).get(29));

        site.stop();
        // With the site stopped, the line action leaves the client offline, yet the list still
        // shows the same first page.
        shadowOf(main).clickMenuItem(R.id.action_line);
        assertFalse(client.isOnline());
        TestApp.waitUntil(() -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        assertEquals(firstPage, rows(trips));

        main.findViewById(R.id.fab).performClick();
        // Offline, the button opens a chooser that wraps a VIEW of application/pdf.
        Intent chooser = TestApp.nextStarted(main), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_VIEW + "application/pdf",
                chooser.getAction() + view.getAction() + view.getType());
        Path pdf = Paths.get(view.getData().getPath());
        assertTrue(pdf.endsWith("Download/ListaViaggiRicaricabile.pdf"));
        // The exported file in Download has the same bytes as the client's contract trips file.
        assertArrayEquals(Files.readAllBytes(client.getContractTripsFile().toPath()),
                Files.readAllBytes(pdf));

        // Back online, a trip made meanwhile shows in the list and in its month's bar.
        site.restartAdding("trip | -0d 10:00 | Milano Nord | Autostrada | 3,00");
        // The added line's "-0d" offset is today, so the new row reads day(0) at 10:00. The line
        // action brings the client back online and the list reloads to 20 rows with that trip
        // first.
        shadowOf(main).clickMenuItem(R.id.action_line);
        TestApp.waitUntil(() -> rows(trips).size() == 20);
        assertEquals(day(0) + " 10:00 Milano Nord Autostrada 3,00", rows(trips).get(0));
        TelepassClient.TripMonthEntry[] now = client.getContractTripMonths();
        assertChart(trips, m -> new float[] {now[m].getTripsTotal().floatValue(),
                now[m].getReductionsTotal().floatValue()});
    }

    @Test
    public void chargesShowTheMonthChartAndReloadAfterTheRechargeScreen() throws Exception {
        ListFragment charges = open(R.id.nav_charges);
        // The newest charge is first, five days ago.
        assertEquals(day(5) + " 13:09 Carta di credito 0004512370 20,00", rows(charges).get(0));
        TelepassClient.ChargeMonthEntry[] months = client.getContractChargeMonths();
        assertChart(charges, m -> new float[] {months[m].getTotal().floatValue()});

        main.findViewById(R.id.fab).performClick();
        Intent recharge = TestApp.nextStarted(main);
        // The recharge screen itself is not run. The test only adds a charge on the site and
        // returns RESULT_OK.
        assertEquals(ChargeActivity.class.getName(), recharge.getComponent().getClassName());
        site.restartAdding("charge | -0d 10:00 | Carta di credito | 0004512999 | 30,00");
        shadowOf(main).receiveResult(recharge, Activity.RESULT_OK, null);
        // The result empties the adapter at once, and the reload then brings back 20 rows with the
        // new charge first.
        assertEquals(0, charges.getListAdapter().getCount());
        TestApp.waitUntil(() -> rows(charges).size() == 20);
        assertEquals(day(0) + " 10:00 Carta di credito 0004512999 30,00", rows(charges).get(0));
        TelepassClient.ChargeMonthEntry[] now = client.getContractChargeMonths();
        assertChart(charges, m -> new float[] {now[m].getTotal().floatValue()});
    }

    @Test
    public void licencePlatesAreAddedRenumberedAndSwitchedOffOnTheSite() {
        ListFragment plates = open(R.id.nav_license_plates);
        assertEquals("[AB123CD ITALIA Abilitata " + day(720) + ", EF456GH ITALIA Abilitata " + day(300)
                + ", ZZ999ZZ ITALIA Disabilitata " + day(300) + "]", rows(plates).toString());

        main.findViewById(R.id.fab).performClick();
        LicensePlateActivity plate = plate("insert");
        String done = main.getString(R.string.successful_operation);
        // "AB1" is stopped by the form's own check, the already-listed "EF456GH" gets the failure
        // toast, and "XY789ZZ" succeeds.
        assertEquals(main.getString(R.string.error_incorrect_licence_plate_number),
                save(plate, "AB1", true));
        assertEquals(main.getString(R.string.not_successful_operation), save(plate, "EF456GH", true));
        assertEquals(done, save(plate, "XY789ZZ", true));
        // Clicking a row opens the plate screen with the "update" action for that row.
        plates.getListView().performItemClick(plates.getListView().getChildAt(1), 1, 1);
        assertEquals(done, save(plate("update"), "EF456GX", true));
        plates.getListView().performItemClick(plates.getListView().getChildAt(0), 0, 0);
        assertEquals(done, save(plate("update"), "AB123CX", false));
        // The regex shrinks each row to its number and the first letter of its status, dropping
        // "ITALIA" and the date.
        assertEquals("[EF456GX A, XY789ZZ A, AB123CD D, ZZ999ZZ D]",
                rows(plates).toString().replaceAll(" ITALIA (.)\\w+ [-\\d]+", " $1"));
    }

    @Test
    public void accountActivityListsTheContractsEventsNewestFirst() {
        // The events are ordered newest first, at 58, 61, 226, 230 and 720 days ago.
        assertEquals(Arrays.asList(day(58) + " Ripristino dopo ricarica",
                day(61) + " Sospensione per credito esaurito", day(226) + " Ripristino dopo ricarica",
                day(230) + " Sospensione per credito esaurito", day(720) + " Apertura contratto"),
                rows(open(R.id.nav_account_activity)));
    }

    private ListFragment open(int item) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        // Loading is asynchronous, so the wait is for a ListFragment that already has at least one
        // row.
        TestApp.waitUntil(() -> TestApp.content(main) instanceof ListFragment
                && !rows((ListFragment) TestApp.content(main)).isEmpty());
        return (ListFragment) TestApp.content(main);
    }

    /** The texts of each row as the list draws it. */
    private static List<String> rows(ListFragment fragment) {
        List<String> rows = new ArrayList<>();
        // While the adapter is null the loop adds nothing and an empty list comes back. The
        // fragment's adapter leaves out the header, which assertChart reaches through the
        // ListView's adapter.
        for (int i = 0; fragment.getListAdapter() != null && i < fragment.getListAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row view, so rows reads what the adapter
            // draws now.
            rows.add(text(fragment.getListAdapter().getView(i, null, fragment.getListView())).trim());
        }
        return rows;
    }

    private static String text(View view) {
        // The tree is walked depth-first and each TextView's text gets a leading space, which rows
        // trims off at the start.
        String text = view instanceof TextView ? " " + ((TextView) view).getText() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The header's chart: this month and the 11 before, with the values by calendar month. */
    private static void assertChart(ListFragment fragment, IntFunction<float[]> values) {
        ListView list = fragment.getListView();
        View header = list.getAdapter().getView(0, null, list);
        BarData data = ((BarChart) ((ViewGroup) header).getChildAt(0)).getData();
        // Counting starts on the first day of the month eleven months back, so the twelve labels
        // end on the current month.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -11);
        for (int i = 0; i < 12; i++, month.add(Calendar.MONTH, 1)) {
            // The labels use the "MMM yy" pattern in the default locale.
            assertEquals(new SimpleDateFormat("MMM yy").format(month.getTime()), data.getXVals().get(i));
            // values receives the calendar month, 0 to 11, and the bar values are compared within
            // 0.001.
            assertArrayEquals(values.apply(month.get(Calendar.MONTH)),
                    data.getDataSets().get(0).getYVals().get(i).getVals(), 0.001f);
        }
    }

    /** The plate screen the list started, with the given action. */
    private LicensePlateActivity plate(String action) {
        Intent intent = TestApp.nextStarted(main);
        // The action extra must be "insert" for the add button and "update" for a row click.
        assertEquals(action, intent.getStringExtra("action"));
        return Robolectric.buildActivity(LicensePlateActivity.class, intent).setup().get();
    }

    /**
     * Fills the plate form and saves: returns the form's error, else the toast that follows; when the
     * screen closes, its result goes back to the list, which must reload.
     */
    private String save(LicensePlateActivity plate, String number, boolean enabled) {
        EditText text = plate.findViewById(R.id.license_plate_number_text);
        text.setText(number);
        ((CheckBox) plate.findViewById(R.id.license_plate_enabled_checkBox)).setChecked(enabled);
        // The toast count is taken before the click, so the wait sees only the toast this save
        // produces.
        int shown = ShadowToast.shownToastCount();
        shadowOf(plate).clickMenuItem(R.id.action_send);
        if (text.getError() != null) {
            return text.getError().toString();
        }
        TestApp.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        if (plate.isFinishing()) {
            ListFragment plates = (ListFragment) TestApp.content(main);
            // Even a RESULT_CANCELED result makes the list clear itself and reload, which the two
            // checks after it confirm.
            shadowOf(main).receiveResult(plate.getIntent(), Activity.RESULT_CANCELED, null);
            assertTrue(rows(plates).isEmpty());
            TestApp.waitUntil(() -> !rows(plates).isEmpty());
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The date the given number of days before today, as the site writes it. */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // day(0) is today, and the date is written in the site's dd-MM-yyyy form.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
    }
}
