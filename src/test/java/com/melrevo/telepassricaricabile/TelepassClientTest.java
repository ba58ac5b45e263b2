/*
 * Calls TelepassClient directly, with no activities, against the TestApp site. Each test sets the
 * files path and the credentials first, then usually signs in and loads the first contract. Month
 * totals are checked against totals built independently from stubs/site/sample-account.txt. The
 * other tests cover trip paging, plate changes the site refuses, and offline loads when nothing
 * has been saved.
 */
package com.melrevo.telepassricaricabile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the list screens rest on, through TelepassClient against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelepassClientTest {
    @Rule
    public final TestApp.Site site = new TestApp.Site();
    /**
     * JUnit builds a new test instance for each test, so no client state carries from one test to
     * the next.
     */
    private final TelepassClient client = new TelepassClient();

    @Before
    public void setUp() throws Exception {
        // Offline loads read from this directory; the offline test expects FileNotFoundException
        // because nothing has been written there yet.
        client.setPath(TestApp.application().getFilesDir());
        client.setUsername(TestApp.USERNAME);
        client.setPassword(TestApp.PASSWORD);
    }

    /** Signs in and loads the first contract, RT00012345. */
    private void loadContract() throws Exception {
        client.login();
        client.loadContract(client.loadContracts()[0]);
    }

    @Test
    public void monthTotalsAreByCalendarMonthOverTwelveMonthsWithReductionsPositive() throws Exception {
        loadContract();
        client.loadContractAllCharges(true);
        client.loadContractPdfAllTrips();
        TelepassClient.TripMonthEntry[] trips = client.getContractTripMonths();
        // The sample's amount column is index 4 for charge and trip records and index 3 for
        // reduction records.
        assertEquals(sample("charge", 4),
                texts(Arrays.stream(client.getContractChargeMonths()).map(m -> m.getTotal())));
        assertEquals(sample("trip", 4), texts(Arrays.stream(trips).map(m -> m.getTripsTotal())));
        assertEquals(sample("reduction", 3), texts(Arrays.stream(trips).map(m -> m.getReductionsTotal())));
    }

    private static List<String> texts(Stream<BigDecimal> totals) {
        // setScale(2) without a rounding mode pads to two places (12.5 becomes 12.50), so both
        // sides print alike. It throws if a total has more than two decimals.
        return totals.map(total -> total.setScale(2).toPlainString()).collect(Collectors.toList());
    }

    /** The sample's first contract's records of a kind ("-Nd" dates) by calendar month, last 12 months. */
    private static List<String> sample(String record, int amount) throws Exception {
        // Indexed by Calendar.MONTH (0 to 11), so the expected list runs from January to December,
        // and the client's twelve months must come in that same order.
        BigDecimal[] totals = new BigDecimal[12];
        Arrays.fill(totals, BigDecimal.ZERO);
        Calendar now = Calendar.getInstance();
        int contracts = 0;
        for (String line : Files.readAllLines(Paths.get("stubs/site/sample-account.txt"))) {
            // Splits on pipes and trims the whitespace around each field.
            String[] f = line.split("\\s*\\|\\s*");
            // Counts the contract lines seen so far; records count only while inside the first
            // contract.
            contracts += f[0].equals("contract") ? 1 : 0;
            if (contracts == 1 && f[0].equals(record)) {
                Calendar day = Calendar.getInstance();
                // A date such as -40d keeps the text before the d, here -40, and adds that many
                // days to today.
                day.add(Calendar.DAY_OF_YEAR, Integer.parseInt(f[1].substring(0, f[1].indexOf('d'))));
                int month = day.get(Calendar.MONTH);
                // Months back from now: one year earlier and one calendar month later gives 12 +
                // (-1) = 11, which is kept. Two years back gives 23 or more, which is dropped.
                if ((now.get(Calendar.YEAR) - day.get(Calendar.YEAR)) * 12
                        + now.get(Calendar.MONTH) - month < 12) {
                    // Amounts use a comma for decimals, which BigDecimal cannot parse, so it is
                    // replaced by a dot.
                    totals[month] = totals[month].add(new BigDecimal(f[amount].replace(',', '.')));
                }
            }
        }
        return texts(Arrays.stream(totals));
    }

    @Test
    public void tripsComeTwentyAPage() throws Exception {
        loadContract();
        client.loadContractPdfAllTrips();
        List<TelepassClient.TripEntry> pages = new ArrayList<>(Arrays.asList(client.getContractFirstTrips()));
        // The first page holds 20 trips. The next call returns the remaining 10, after which no
        // page is left and the next call returns an empty array, not null.
        assertEquals(20, pages.size());
        assertTrue(client.hasContractNextTrips());
        pages.addAll(Arrays.asList(client.getContractNextTrips()));
        assertFalse(client.hasContractNextTrips());
        assertEquals(0, client.getContractNextTrips().length);
        assertEquals(Arrays.asList(client.getContractTrips()), pages);
        assertEquals(30, pages.size());
        // Asking for the first page again still starts from the first trip.
        assertEquals(pages.get(0), client.getContractFirstTrips()[0]);
    }

    @Test
    public void plateChangesTheSiteRefusesReturnFalseAndChangeNothing() throws Exception {
        loadContract();
        // Each refused insert, delete and update returns false. Reloading the device shows the
        // enabled and disabled plates unchanged.
        assertFalse(client.insertDeviceLicensePlate("EF456GH", "ITALIA"));
        assertFalse(client.deleteDeviceLicensePlate("XY000XX", "ITALIA"));
        assertFalse(client.updateDeviceLicensePlate("AB123CD", "ITALIA", "EF456GH", "ITALIA"));
        TelepassClient.DeviceEntry device = client.loadDevice();
        assertEquals("[[AB123CD, EF456GH], [ZZ999ZZ]]", Stream.of(device.getEnabledLicensePlates(),
                device.getDisabledLicensePlates()).map(plates -> Arrays.stream(plates).map(p -> p.getNumber())
                .collect(Collectors.toList())).collect(Collectors.toList()).toString());
    }

    @Test
    public void offlineLoadsWithNothingSavedFail() throws Exception {
        // Before any sign-in, offline contracts fail because no file is saved. An online contract
        // load still leaves no saved trips file, and no trips in the client.
        assertThrows(FileNotFoundException.class, client::loadOfflineContracts);
        loadContract();
        assertThrows(FileNotFoundException.class, client::loadOfflineContractPdfTrips);
        assertNull(client.getContractTrips());
    }
}
