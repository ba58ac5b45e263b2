package com.melrevo.telepassricaricabile;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client of the operator's web site. It signs in keeping its own session cookie, then reads the
 * contracts, a contract's detail (credit and events), its charges, its trips (from the PDF list the
 * site produces) and its device's licence plates, and sends plate changes. Every page it downloads
 * is kept in the folder given to setPath, and the offline loads read those copies back through the
 * same parsers. The site is "https://www.telepass.com" unless the system property "telepass.url"
 * names another, read at each request. Not thread safe: callers synchronize on the instance.
 */
public class TelepassClient {
    private static final String DEFAULT_URL = "https://www.telepass.com";
    private static final String ROOT = "/AutostradeETIWeb/";
    private static final int PAGE_SIZE = 20;
    private static final int TIMEOUT = 30000;
    /**
     * A trips PDF row, spaces collapsed: timestamp (bare date on reductions), gate, type, amount,
     * e.g. "05-03-2025 08:12 Milano Nord Autostrada 3,40" or "31-03-2025 Sconto Riduzione -2,50".
     */
    private static final Pattern TRIP_LINE = Pattern.compile(
            "(\\d{2}-\\d{2}-\\d{4}(?: \\d{2}:\\d{2})?) (.+) (\\S+) (-?[\\d.]*\\d,\\d{2})");

    private File mPath;
    private boolean mOnline = true;
    private String mUsername;
    private String mPassword;
    private CookieManager mCookieManager = new CookieManager();

    private ContractEntry[] mContracts;
    private ContractEntry mContract;
    private ContractDetailEntry mContractDetail;
    private String mContractCredit;
    private ChargeEntry[] mContractCharges;
    private int mContractChargesIndex;
    private TripEntry[] mContractTrips;
    private TripEntry[] mContractReductions;
    private int mContractTripsIndex;

    public void setPath(File folder) { mPath = folder; }
    public boolean isOnline() { return mOnline; }
    public void setOnline(boolean online) { mOnline = online; }
    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }

    /**
     * Starts a new session with the current credentials. Throws IllegalArgumentException when the
     * site refuses them (it redirects to loginError.jsp) and IOException when it can't be reached.
     */
    public void login() throws IOException {
        mCookieManager = new CookieManager();
        Response response = send("Login", "username=" + encode(mUsername)
                + "&password=" + encode(mPassword));

        if (response.mLocation != null && response.mLocation.contains("loginError.jsp")) {
            throw new IllegalArgumentException("Username o password non corretti");
        }
        if (response.mCode >= 400) {
            throw new IOException("Login failed: HTTP " + response.mCode);
        }
    }

    public ContractEntry[] loadContracts() throws IOException { return contracts(true); }
    public ContractEntry[] loadOfflineContracts() throws IOException { return contracts(false); }
    public ContractEntry[] getLoadedContracts() { return mContracts; }

    private ContractEntry[] contracts(boolean online) throws IOException {
        File file = fetch(online, "ricaricabile/contratti.jsp", "contratti.html");
        ArrayList<ContractEntry> contracts = new ArrayList<>();
        for (String[] row : table(Jsoup.parse(file, null), "contratti", ContractEntry.CELLS)) {
            contracts.add(new ContractEntry(row));
        }
        keep(file);
        mContracts = contracts.toArray(new ContractEntry[0]);
        return mContracts;
    }

    /**
     * Both make the given contract the current one, with its detail and credit; the charges and
     * trips loaded for the previous one are dropped.
     */
    public ContractDetailEntry loadContract(ContractEntry contract) throws IOException {
        return loadContract(true, contract);
    }

    public ContractDetailEntry loadOfflineContract(ContractEntry contract) throws IOException {
        return loadContract(false, contract);
    }

    private ContractDetailEntry loadContract(boolean online, ContractEntry contract)
            throws IOException {
        File file = fetch(online, "ricaricabile/dettaglioContratto.jsp" + query(contract),
                fileName("contratto", contract, "html"));
        Document document = Jsoup.parse(file, null);
        Element credit = document.getElementById("credito");
        if (credit == null) {
            throw new IOException("Unexpected contract page: no credit");
        }
        ArrayList<EventEntry> events = new ArrayList<>();
        for (String[] row : table(document, "eventi", EventEntry.CELLS)) {
            events.add(new EventEntry(row));
        }
        keep(file);

        mContract = contract;
        mContractDetail = new ContractDetailEntry(newestFirst(events).toArray(new EventEntry[0]));
        mContractCredit = credit.text().replaceAll("[^0-9,.\\-]", "");
        mContractCharges = null;
        mContractTrips = null;
        mContractReductions = null;
        return mContractDetail;
    }

    public ContractEntry getContract() { return mContract; }
    public ContractDetailEntry getContractDetail() { return mContractDetail; }

    /**
     * The credit as the site writes it, without the currency sign: e.g. "25,30".
     */
    public String getContractCredit() { return mContractCredit; }

    /**
     * Loads every charge of the current contract, from the site (saving the page) or from the saved
     * copy. On failure no charges are left loaded.
     */
    public void loadContractAllCharges(boolean online) throws IOException {
        ContractEntry contract = requireContract();
        mContractCharges = null;
        File file = fetch(online, "ricaricabile/ricariche.jsp" + query(contract),
                fileName("ricariche", contract, "html"));
        ArrayList<ChargeEntry> charges = new ArrayList<>();
        for (String[] row : table(Jsoup.parse(file, null), "ricariche", ChargeEntry.CELLS)) {
            charges.add(new ChargeEntry(row));
        }
        keep(file);
        mContractCharges = newestFirst(charges).toArray(new ChargeEntry[0]);
    }

    public ChargeEntry[] getContractCharges() { return mContractCharges; }

    public ChargeEntry[] getContractFirstCharges() {
        mContractChargesIndex = 0;
        return getContractNextCharges();
    }

    public ChargeEntry[] getContractNextCharges() {
        ChargeEntry[] charges = page(mContractCharges, mContractChargesIndex, new ChargeEntry[0]);
        mContractChargesIndex += charges.length;
        return charges;
    }

    public boolean hasContractNextCharges() {
        return mContractCharges != null && mContractChargesIndex < mContractCharges.length;
    }

    /**
     * Twelve entries indexed by 0-based calendar month: the total of the loaded charges of that
     * month within the last 12 months (this month and the 11 before), zero where there are none.
     */
    public ChargeMonthEntry[] getContractChargeMonths() {
        BigDecimal[] totals = monthTotals(mContractCharges);
        ChargeMonthEntry[] months = new ChargeMonthEntry[12];
        for (int i = 0; i < 12; i++) {
            months[i] = new ChargeMonthEntry(totals[i]);
        }
        return months;
    }

    /**
     * Downloads the current contract's trips PDF into the files folder (getContractTripsFile) and
     * reads the trips from it; the offline load reads the saved PDF. On failure no trips are left.
     */
    public void loadContractPdfAllTrips() throws IOException { loadContractTrips(true); }
    public void loadOfflineContractPdfTrips() throws IOException { loadContractTrips(false); }

    private void loadContractTrips(boolean online) throws IOException {
        ContractEntry contract = requireContract();
        mContractTrips = null;
        mContractReductions = null;
        File file = fetch(online, "ricaricabile/ListaViaggiRicaricabile" + query(contract),
                fileName("viaggi", contract, "pdf"));
        String text;
        PDDocument document = PDDocument.load(file);
        try {
            text = new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }

        ArrayList<TripEntry> trips = new ArrayList<>();
        ArrayList<TripEntry> reductions = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            Matcher matcher = TRIP_LINE.matcher(line.replaceAll("[\\s\\u00a0]+", " ").trim());
            if (matcher.matches()) {
                TripEntry trip = new TripEntry(new String[] {matcher.group(1), matcher.group(2),
                        matcher.group(3), matcher.group(4)});
                ("Riduzione".equalsIgnoreCase(trip.getType()) ? reductions : trips).add(trip);
            }
        }
        keep(file);
        mContractTrips = newestFirst(trips).toArray(new TripEntry[0]);
        mContractReductions = reductions.toArray(new TripEntry[0]);
    }

    /**
     * Where the current contract's trips PDF is kept (it may not exist yet); null with no contract.
     */
    public File getContractTripsFile() {
        return mContract == null ? null : new File(mPath, fileName("viaggi", mContract, "pdf"));
    }

    public TripEntry[] getContractTrips() { return mContractTrips; }

    public TripEntry[] getContractFirstTrips() {
        mContractTripsIndex = 0;
        return getContractNextTrips();
    }

    public TripEntry[] getContractNextTrips() {
        TripEntry[] trips = page(mContractTrips, mContractTripsIndex, new TripEntry[0]);
        mContractTripsIndex += trips.length;
        return trips;
    }

    public boolean hasContractNextTrips() {
        return mContractTrips != null && mContractTripsIndex < mContractTrips.length;
    }

    /**
     * Twelve entries indexed by 0-based calendar month, over the last 12 months: the sum of the
     * trip costs and the sum of the reductions (as positive amounts) of that month.
     */
    public TripMonthEntry[] getContractTripMonths() {
        BigDecimal[] trips = monthTotals(mContractTrips);
        BigDecimal[] reductions = monthTotals(mContractReductions);
        TripMonthEntry[] months = new TripMonthEntry[12];
        for (int i = 0; i < 12; i++) {
            months[i] = new TripMonthEntry(trips[i], reductions[i].abs());
        }
        return months;
    }

    public DeviceEntry loadDevice() throws IOException { return loadDevice(true); }
    public DeviceEntry loadOfflineDevice() throws IOException { return loadDevice(false); }

    private DeviceEntry loadDevice(boolean online) throws IOException {
        ContractEntry contract = requireContract();
        File file = fetch(online, "ricaricabile/apparato.jsp" + query(contract),
                fileName("apparato", contract, "html"));
        Document document = Jsoup.parse(file, null);
        DeviceEntry device = new DeviceEntry(plates(document, "targheAbilitate"),
                plates(document, "targheDisabilitate"));
        keep(file);
        return device;
    }

    private static DeviceLicensePlateEntry[] plates(Document document, String tableId)
            throws IOException {
        ArrayList<DeviceLicensePlateEntry> plates = new ArrayList<>();
        for (String[] row : table(document, tableId, DeviceLicensePlateEntry.CELLS)) {
            plates.add(new DeviceLicensePlateEntry(row));
        }
        return plates.toArray(new DeviceLicensePlateEntry[0]);
    }

    /**
     * The plate changes return true only when the site accepts them. Insert adds a plate to the
     * device or switches a disabled one on; update changes an enabled plate's number or country;
     * delete switches an enabled plate off (the site keeps it as disabled, with an end date).
     */
    public boolean insertDeviceLicensePlate(String number, String country) throws IOException {
        return changeDeviceLicensePlate("inserisci", null, null, number, country);
    }

    public boolean updateDeviceLicensePlate(String oldNumber, String oldCountry, String number,
                                            String country) throws IOException {
        return changeDeviceLicensePlate("modifica", oldNumber, oldCountry, number, country);
    }

    public boolean deleteDeviceLicensePlate(String number, String country) throws IOException {
        return changeDeviceLicensePlate("elimina", null, null, number, country);
    }

    private boolean changeDeviceLicensePlate(String operation, String oldNumber, String oldCountry,
                                             String number, String country) throws IOException {
        String form = "operazione=" + operation + "&" + query(requireContract()).substring(1)
                + "&targa=" + encode(number) + "&nazione=" + encode(country);
        if (oldNumber != null) {
            form += "&vecchiaTarga=" + encode(oldNumber) + "&vecchiaNazione=" + encode(oldCountry);
        }

        Response response = request("ricaricabile/GestioneTarghe", form);
        if (response.mCode != HttpURLConnection.HTTP_OK) {
            return false;
        }
        Element outcome = Jsoup.parse(new String(response.mBody, "UTF-8")).getElementById("esito");
        return outcome != null && outcome.hasClass("ok");
    }

    private ContractEntry requireContract() {
        if (mContract == null) {
            throw new IllegalStateException("No contract loaded");
        }
        return mContract;
    }

    /**
     * The texts of the given cells (td classes) of each row of the table with the given id.
     */
    private static List<String[]> table(Document document, String tableId, String[] cells)
            throws IOException {
        Element table = document.getElementById(tableId);
        if (table == null) {
            throw new IOException("Unexpected page: no table " + tableId);
        }
        ArrayList<String[]> rows = new ArrayList<>();
        for (Element row : table.select("tr:has(td)")) {
            String[] texts = new String[cells.length];
            for (int i = 0; i < cells.length; i++) {
                Element cell = row.selectFirst("td." + cells[i]);
                texts[i] = cell == null ? "" : cell.text().replace('\u00a0', ' ').trim();
            }
            rows.add(texts);
        }
        return rows;
    }

    private static <T extends DatedEntry> List<T> newestFirst(List<T> entries) {
        Collections.sort(entries, new Comparator<DatedEntry>() {
            @Override
            public int compare(DatedEntry a, DatedEntry b) {
                return Long.compare(b.mDate == null ? Long.MIN_VALUE : b.mDate.getTime(),
                        a.mDate == null ? Long.MIN_VALUE : a.mDate.getTime());
            }
        });
        return entries;
    }

    private static <T> T[] page(T[] entries, int from, T[] empty) {
        if (entries == null || from >= entries.length) {
            return empty;
        }
        return Arrays.copyOfRange(entries, from, Math.min(from + PAGE_SIZE, entries.length));
    }

    private static BigDecimal[] monthTotals(DatedEntry[] entries) {
        BigDecimal[] totals = new BigDecimal[12];
        Arrays.fill(totals, BigDecimal.ZERO);
        Calendar now = Calendar.getInstance();
        Calendar calendar = new GregorianCalendar(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), 1);
        calendar.add(Calendar.MONTH, -11);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 12);
        Date end = calendar.getTime();

        for (DatedEntry entry : entries == null ? new DatedEntry[0] : entries) {
            if (entry.mAmount != null && !entry.mDate.before(start) && entry.mDate.before(end)) {
                calendar.setTime(entry.mDate);
                int month = calendar.get(Calendar.MONTH);
                totals[month] = totals[month].add(entry.mAmount);
            }
        }
        return totals;
    }

    private static String query(ContractEntry contract) {
        return "?codiceCliente=" + encode(contract.getClientCode())
                + "&codiceContratto=" + encode(contract.getCode());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name of a saved page, by page and contract code, e.g. "ricariche-RT00012345.html".
     */
    private static String fileName(String page, ContractEntry contract, String extension) {
        return page + "-" + contract.getCode().replaceAll("[^A-Za-z0-9_-]", "_") + "." + extension;
    }

    /**
     * Online, downloads the page into a ".part" file beside its saved copy, which keep() puts in
     * place of the copy once it has been parsed, so a bad download never replaces a good copy.
     * Offline, the saved copy itself.
     */
    private File fetch(boolean online, String page, String name) throws IOException {
        if (!online) {
            File file = new File(mPath, name);
            if (!file.isFile()) {
                throw new FileNotFoundException("No saved copy: " + file);
            }
            return file;
        }

        Response response = request(page, null);
        if (response.mCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + response.mCode + " for " + page);
        }
        File part = new File(mPath, name + ".part");
        OutputStream out = new FileOutputStream(part);
        out.write(response.mBody);
        out.close();
        return part;
    }

    private static void keep(File file) throws IOException {
        String name = file.getName();
        if (name.endsWith(".part")) {
            File saved = new File(file.getParentFile(), name.substring(0, name.length() - 5));
            if (!file.renameTo(saved)) {
                throw new IOException("Cannot save " + saved);
            }
        }
    }

    /**
     * Sends a request in the current session. When the site answers with its login page (no
     * session yet, or an expired one) it signs in again once and repeats the request.
     */
    private Response request(String page, String form) throws IOException {
        Response response = send(page, form);
        if (response.isLoginRedirect()) {
            login();
            response = send(page, form);
            if (response.isLoginRedirect()) {
                throw new IOException("Session refused for " + page);
            }
        }
        return response;
    }

    /**
     * GET when form is null, otherwise POST of the form. Redirects are not followed. The cookies
     * go through this instance's own CookieManager, not the default handler.
     */
    private Response send(String page, String form) throws IOException {
        String site = System.getProperty("telepass.url", DEFAULT_URL).replaceAll("/+$", "");
        URL url = new URL(site + ROOT + page);
        URI uri = URI.create(url.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, List<String>> header
                    : mCookieManager.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                StringBuilder value = new StringBuilder();
                for (String cookie : header.getValue()) {
                    value.append(value.length() == 0 ? "" : "; ").append(cookie);
                }
                if (value.length() > 0) {
                    connection.setRequestProperty(header.getKey(), value.toString());
                }
            }
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }

            Response response = new Response();
            response.mCode = connection.getResponseCode();
            mCookieManager.put(uri, connection.getHeaderFields());
            response.mLocation = connection.getHeaderField("Location");
            InputStream in = response.mCode >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int length; in != null && (length = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, length);
            }
            response.mBody = body.toByteArray();
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static class Response {
        int mCode;
        String mLocation;
        byte[] mBody;

        boolean isLoginRedirect() {
            return mCode / 100 == 3 && mLocation != null && mLocation.contains("login");
        }
    }

    // The entries hold the texts as the site writes them: timestamps "dd-MM-yyyy" (events, plate
    // dates; a plate's end date is empty while it is enabled) or "dd-MM-yyyy HH:mm" (charges,
    // trips), amounts with a comma decimal ("25,00", "3,40"). Events, charges and trips come newest
    // first. CELLS names the table cells each is read from.

    abstract static class Entry {
        final String[] mTexts;

        Entry(String[] texts) { mTexts = texts; }
    }

    /**
     * An entry whose first text is a timestamp, maybe with an amount: parsed for order and totals.
     */
    abstract static class DatedEntry extends Entry {
        final Date mDate;
        final BigDecimal mAmount;

        DatedEntry(String[] texts, int amountIndex) {
            super(texts);
            Date date = null;
            BigDecimal amount = null;
            try {
                date = new SimpleDateFormat(texts[0].length() > 10 ? "dd-MM-yyyy HH:mm"
                        : "dd-MM-yyyy", Locale.ITALY).parse(texts[0]);
                if (amountIndex >= 0) {
                    amount = new BigDecimal(texts[amountIndex].replaceAll("[^0-9,\\-]", "")
                            .replace(',', '.'));
                }
            } catch (ParseException | NumberFormatException e) {
                // Left out of ordering and totals.
            }
            mDate = date;
            mAmount = amount;
        }
    }

    public static class ContractEntry extends Entry {
        static final String[] CELLS = {"codiceCliente", "codiceContratto", "numeroContratto"};

        ContractEntry(String[] texts) { super(texts); }

        public String getClientCode() { return mTexts[0]; }
        public String getCode() { return mTexts[1]; }
        public String getNumber() { return mTexts[2]; }
    }

    public static class ContractDetailEntry {
        private final EventEntry[] mEvents;

        ContractDetailEntry(EventEntry[] events) { mEvents = events; }

        public EventEntry[] getEvents() { return mEvents; }
    }

    public static class EventEntry extends DatedEntry {
        static final String[] CELLS = {"data", "descrizione"};

        EventEntry(String[] texts) { super(texts, -1); }

        public String getTimestamp() { return mTexts[0]; }
        public String getText() { return mTexts[1]; }
    }

    public static class ChargeEntry extends DatedEntry {
        static final String[] CELLS = {"data", "canale", "numero", "importo"};

        ChargeEntry(String[] texts) { super(texts, 3); }

        public String getTimestamp() { return mTexts[0]; }
        public String getChannel() { return mTexts[1]; }
        public String getNumber() { return mTexts[2]; }
        public String getAmount() { return mTexts[3]; }
    }

    public static class ChargeMonthEntry {
        private final BigDecimal mTotal;

        ChargeMonthEntry(BigDecimal total) { mTotal = total; }

        public BigDecimal getTotal() { return mTotal; }
    }

    /**
     * Read from a line of the trips PDF: timestamp, gate, type, cost.
     */
    public static class TripEntry extends DatedEntry {
        TripEntry(String[] texts) { super(texts, 3); }

        public String getTimestamp() { return mTexts[0]; }
        public String getGate() { return mTexts[1]; }
        public String getType() { return mTexts[2]; }
        public String getCost() { return mTexts[3]; }
    }

    public static class TripMonthEntry {
        private final BigDecimal mTripsTotal, mReductionsTotal;

        TripMonthEntry(BigDecimal tripsTotal, BigDecimal reductionsTotal) {
            mTripsTotal = tripsTotal;
            mReductionsTotal = reductionsTotal;
        }

        public BigDecimal getTripsTotal() { return mTripsTotal; }
        public BigDecimal getReductionsTotal() { return mReductionsTotal; }
    }

    public static class DeviceEntry {
        private final DeviceLicensePlateEntry[] mEnabled, mDisabled;

        DeviceEntry(DeviceLicensePlateEntry[] enabled, DeviceLicensePlateEntry[] disabled) {
            mEnabled = enabled;
            mDisabled = disabled;
        }

        public DeviceLicensePlateEntry[] getEnabledLicensePlates() { return mEnabled; }
        public DeviceLicensePlateEntry[] getDisabledLicensePlates() { return mDisabled; }
    }

    public static class DeviceLicensePlateEntry extends Entry {
        static final String[] CELLS = {"targa", "nazione", "dataInizio", "dataFine"};

        DeviceLicensePlateEntry(String[] texts) { super(texts); }

        public String getNumber() { return mTexts[0]; }
        public String getCountry() { return mTexts[1]; }
        public String getBeginDate() { return mTexts[2]; }
        public String getEndDate() { return mTexts[3]; }
    }
}
