package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A small working replacement of the operator's web site for runs and tests. It serves on
 * 127.0.0.1 the pages under /AutostradeETIWeb/ that TelepassClient reads, all rendered from the
 * accounts of a plain data file (sample-account.txt describes the format): the login with its
 * session cookie, the contracts, a contract's credit and events, its charges, its trips as a PDF
 * and its device's licence plates, whose changes it applies to its data in memory.
 */
public class TelepassSite {
    private static final String ROOT = "/AutostradeETIWeb/";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String DATE = "dd-MM-yyyy";
    private static final String TIMESTAMP = "dd-MM-yyyy HH:mm";
    private static final int PDF_ROWS_PER_PAGE = 45;

    private final HttpServer mServer;
    private final List<Account> mAccounts;
    private final Map<String, Account> mSessions = new HashMap<>();

    public static TelepassSite start(File dataFile) throws IOException {
        return start(dataFile, 0);
    }

    /**
     * Starts serving the accounts of the data file on 127.0.0.1 at the given port (0 for a free
     * one).
     */
    public static TelepassSite start(File dataFile, int port) throws IOException {
        TelepassSite site = new TelepassSite(readAccounts(dataFile), port);
        site.mServer.start();
        return site;
    }

    private TelepassSite(List<Account> accounts, int port) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /**
     * "http://127.0.0.1:PORT", the value for the "telepass.url" system property.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: TelepassSite DATA_FILE [PORT]");
            System.exit(2);
        }
        TelepassSite site = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Telepass site stand-in at " + site.getUrl()
                + " (run with -Dtelepass.url=" + site.getUrl() + ")");
    }

    // Pages.

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            Map<String, String> params = params(exchange, post);

            if (path.equals(ROOT + "login.jsp")) {
                html(exchange, 200, "Accesso", loginForm(""));
            } else if (path.equals(ROOT + "loginError.jsp")) {
                html(exchange, 200, "Accesso",
                        loginForm("<p class=\"errore\">Username o password non corretti</p>"));
            } else if (path.equals(ROOT + "Login") && post) {
                login(exchange, params);
            } else if (path.startsWith(ROOT + "ricaricabile/")) {
                Account account = sessionAccount(exchange);
                if (account == null) {
                    redirect(exchange, ROOT + "login.jsp");
                } else {
                    reserved(exchange, path.substring((ROOT + "ricaricabile/").length()), post,
                            params, account);
                }
            } else {
                html(exchange, 404, "Errore", "<p>Pagina non trovata</p>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            html(exchange, 500, "Errore", "<p>Errore interno</p>");
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        for (Account account : mAccounts) {
            if (account.mUsername.equals(params.get("username"))
                    && account.mPassword.equals(params.get("password"))) {
                String session = UUID.randomUUID().toString();
                mSessions.put(session, account);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session
                        + "; Path=/AutostradeETIWeb; HttpOnly");
                redirect(exchange, ROOT + "ricaricabile/contratti.jsp");
                return;
            }
        }
        redirect(exchange, ROOT + "loginError.jsp");
    }

    private void reserved(HttpExchange exchange, String page, boolean post,
                          Map<String, String> params, Account account) throws IOException {
        if (page.equals("contratti.jsp")) {
            List<String[]> rows = new ArrayList<>();
            for (Contract contract : account.mContracts) {
                rows.add(new String[] {contract.mClientCode, contract.mCode, contract.mNumber});
            }
            html(exchange, 200, "I tuoi contratti", table("contratti",
                    new String[] {"codiceCliente", "codiceContratto", "numeroContratto"},
                    new String[] {"Codice cliente", "Codice contratto", "Numero"}, rows));
            return;
        }

        Contract contract = null;
        for (Contract candidate : account.mContracts) {
            if (candidate.mClientCode.equals(params.get("codiceCliente"))
                    && candidate.mCode.equals(params.get("codiceContratto"))) {
                contract = candidate;
            }
        }
        if (contract == null) {
            html(exchange, 404, "Errore", "<p>Contratto non trovato</p>");
        } else if (page.equals("dettaglioContratto.jsp")) {
            html(exchange, 200, "Contratto N. " + esc(contract.mNumber),
                    "<p>Credito residuo: <span id=\"credito\">" + amount(contract.mCredit)
                    + " &euro;</span></p>\n" + table("eventi", new String[] {"data", "descrizione"},
                    new String[] {"Data", "Evento"}, texts(contract.mEvents)));
        } else if (page.equals("ricariche.jsp")) {
            html(exchange, 200, "Ricariche del contratto N. " + esc(contract.mNumber),
                    table("ricariche", new String[] {"data", "canale", "numero", "importo"},
                            new String[] {"Data", "Canale", "Numero", "Importo"},
                            texts(contract.mCharges)));
        } else if (page.equals("ListaViaggiRicaricabile")) {
            send(exchange, 200, "application/pdf", tripsPdf(contract));
        } else if (page.equals("apparato.jsp")) {
            html(exchange, 200, "Apparato del contratto N. " + esc(contract.mNumber),
                    "<h2>Targhe abilitate</h2>\n" + plates(contract, true)
                    + "<h2>Targhe disabilitate</h2>\n" + plates(contract, false));
        } else if (page.equals("GestioneTarghe") && post) {
            String error = changePlate(contract, params);
            html(exchange, error == null ? 200 : 409, "Gestione targhe", error == null
                    ? "<div id=\"esito\" class=\"ok\">Operazione eseguita correttamente</div>"
                    : "<div id=\"esito\" class=\"errore\">" + esc(error) + "</div>");
        } else {
            html(exchange, 404, "Errore", "<p>Pagina non trovata</p>");
        }
    }

    private static String loginForm(String message) {
        return message + "<form name=\"formLogin\" method=\"post\" action=\"Login\">\n"
                + "<input type=\"text\" name=\"username\"/>\n"
                + "<input type=\"password\" name=\"password\"/>\n"
                + "<input type=\"submit\" value=\"Accedi\"/>\n</form>";
    }

    private static String plates(Contract contract, boolean enabled) {
        List<String[]> rows = new ArrayList<>();
        for (Plate plate : contract.mPlates) {
            if ((plate.mEnd == null) == enabled) {
                rows.add(new String[] {plate.mNumber, plate.mCountry, format(plate.mBegin, DATE),
                        plate.mEnd == null ? "" : format(plate.mEnd, DATE)});
            }
        }
        return table(enabled ? "targheAbilitate" : "targheDisabilitate",
                new String[] {"targa", "nazione", "dataInizio", "dataFine"},
                new String[] {"Targa", "Nazione", "Data inizio", "Data fine"}, rows);
    }

    /**
     * Applies a plate change to the contract's device. Returns null when done, otherwise why not.
     */
    private static String changePlate(Contract contract, Map<String, String> params) {
        String operation = params.getOrDefault("operazione", "");
        String number = params.getOrDefault("targa", "").trim().toUpperCase(Locale.ITALY);
        String country = params.getOrDefault("nazione", "").trim();
        if (number.length() < 4 || country.isEmpty()) {
            return "Targa o nazione non valida";
        }
        Plate enabled = enabledPlate(contract, number);

        if (operation.equals("inserisci")) {
            if (enabled != null) {
                return "La targa " + number + " è già abilitata";
            }
            contract.mPlates.add(new Plate(number, country, new Date(), null));
        } else if (operation.equals("elimina")) {
            if (enabled == null || !enabled.mCountry.equals(country)) {
                return "La targa " + number + " non è abilitata";
            }
            enabled.mEnd = new Date();
        } else if (operation.equals("modifica")) {
            Plate old = enabledPlate(contract, params.getOrDefault("vecchiaTarga", "").trim());
            if (old == null || !old.mCountry.equals(params.getOrDefault("vecchiaNazione", "").trim())) {
                return "La targa da modificare non è abilitata";
            }
            if (enabled != null && enabled != old) {
                return "La targa " + number + " è già abilitata";
            }
            old.mNumber = number;
            old.mCountry = country;
        } else {
            return "Operazione sconosciuta";
        }
        return null;
    }

    private static Plate enabledPlate(Contract contract, String number) {
        for (Plate plate : contract.mPlates) {
            if (plate.mEnd == null && plate.mNumber.equalsIgnoreCase(number)) {
                return plate;
            }
        }
        return null;
    }

    /**
     * The trips list: one text line per trip ("dd-MM-yyyy HH:mm", gate, type, cost) or reduction
     * (date, description, "Riduzione", negative amount), newest first, under a title and a header
     * row, with the totals at the end.
     */
    private static byte[] tripsPdf(Contract contract) throws IOException {
        List<Row> rows = contract.mTrips;
        BigDecimal trips = BigDecimal.ZERO;
        BigDecimal reductions = BigDecimal.ZERO;
        for (Row row : rows) {
            if (row.mAmount.signum() < 0) {
                reductions = reductions.add(row.mAmount.negate());
            } else {
                trips = trips.add(row.mAmount);
            }
        }

        PDDocument document = new PDDocument();
        try {
            int pages = Math.max(1, (rows.size() + PDF_ROWS_PER_PAGE - 1) / PDF_ROWS_PER_PAGE);
            for (int page = 0; page < pages; page++) {
                PDPage pdfPage = new PDPage(PDRectangle.A4);
                document.addPage(pdfPage);
                PDPageContentStream stream = new PDPageContentStream(document, pdfPage);
                text(stream, 40, 800, 14, "Telepass - Lista viaggi");
                text(stream, 40, 782, 10, "Contratto N. " + contract.mNumber + " - Pagina "
                        + (page + 1) + " di " + pages);
                float y = 755;
                pdfRow(stream, y, 10, new String[] {"Data", "Stazione", "Tipo", "Importo"});
                int end = Math.min(rows.size(), (page + 1) * PDF_ROWS_PER_PAGE);
                for (int i = page * PDF_ROWS_PER_PAGE; i < end; i++) {
                    y -= 15;
                    pdfRow(stream, y, 9, rows.get(i).mTexts);
                }
                if (page == pages - 1) {
                    text(stream, 40, y - 30, 10, "Totale viaggi: " + amount(trips));
                    text(stream, 40, y - 45, 10, "Totale riduzioni: " + amount(reductions));
                }
                stream.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } finally {
            document.close();
        }
    }

    private static void pdfRow(PDPageContentStream stream, float y, float size, String[] cells)
            throws IOException {
        text(stream, 40, y, size, cells[0]);
        text(stream, 140, y, size, cells[1]);
        text(stream, 390, y, size, cells[2]);
        float width = PDType1Font.HELVETICA.getStringWidth(cells[3]) / 1000 * size;
        text(stream, 550 - width, y, size, cells[3]);
    }

    private static void text(PDPageContentStream stream, float x, float y, float size, String text)
            throws IOException {
        stream.beginText();
        stream.setFont(PDType1Font.HELVETICA, size);
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }

    // HTTP helpers.

    private Account sessionAccount(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? Collections.<String>emptyList() : headers) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)
                        && mSessions.containsKey(pair[1])) {
                    return mSessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange exchange, boolean post)
            throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = "";
        if (post) {
            InputStream in = exchange.getRequestBody();
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (!nameValue[0].isEmpty()) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html; charset=UTF-8", new byte[0]);
    }

    private static void html(HttpExchange exchange, int code, String title, String body)
            throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Telepass - "
                + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n" + body
                + "\n</body></html>\n";
        send(exchange, code, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String table(String id, String[] classes, String[] headers, List<String[]> rows) {
        StringBuilder html = new StringBuilder("<table id=\"" + id + "\">\n<tr>");
        for (String header : headers) {
            html.append("<th>").append(header).append("</th>");
        }
        html.append("</tr>\n");
        for (String[] row : rows) {
            html.append("<tr>");
            for (int i = 0; i < classes.length; i++) {
                html.append("<td class=\"").append(classes[i]).append("\">").append(esc(row[i]))
                        .append("</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</table>\n").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static List<String[]> texts(List<Row> rows) {
        List<String[]> texts = new ArrayList<>();
        for (Row row : rows) {
            texts.add(row.mTexts);
        }
        return texts;
    }

    // Data.

    private static class Account {
        final String mUsername, mPassword;
        final List<Contract> mContracts = new ArrayList<>();

        Account(String username, String password) {
            mUsername = username;
            mPassword = password;
        }
    }

    private static class Contract {
        final String mClientCode, mCode, mNumber;
        final BigDecimal mCredit;
        final List<Row> mEvents = new ArrayList<>();
        final List<Row> mCharges = new ArrayList<>();
        /** Trips and reductions (negative amounts) together. */
        final List<Row> mTrips = new ArrayList<>();
        final List<Plate> mPlates = new ArrayList<>();

        Contract(String clientCode, String code, String number, BigDecimal credit) {
            mClientCode = clientCode;
            mCode = code;
            mNumber = number;
            mCredit = credit;
        }
    }

    /**
     * A dated row, with its texts as the pages show them (the first one is its date).
     */
    private static class Row {
        final Date mDate;
        final String[] mTexts;
        final BigDecimal mAmount;

        Row(Date date, BigDecimal amount, String... texts) {
            mDate = date;
            mAmount = amount;
            mTexts = texts;
        }
    }

    private static class Plate {
        String mNumber, mCountry;
        final Date mBegin;
        Date mEnd;

        Plate(String number, String country, Date begin, Date end) {
            mNumber = number;
            mCountry = country;
            mBegin = begin;
            mEnd = end;
        }
    }

    /**
     * Reads the data file: "|"-separated records, one a line, each after the account or contract
     * it belongs to; blank lines and lines starting with "#" are skipped.
     */
    private static List<Account> readAccounts(File file) throws IOException {
        List<Account> accounts = new ArrayList<>();
        Account account = null;
        Contract contract = null;
        int lineNumber = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNumber++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            try {
                if (f[0].equals("account")) {
                    account = new Account(f[1], f[2]);
                    accounts.add(account);
                    contract = null;
                } else if (f[0].equals("contract")) {
                    contract = new Contract(f[1], f[2], f[3], amount(f[4]));
                    require(account, "contract before any account").mContracts.add(contract);
                } else if (f[0].equals("event")) {
                    Date date = date(f[1]);
                    require(contract, "event before any contract").mEvents
                            .add(new Row(date, null, format(date, DATE), f[2]));
                } else if (f[0].equals("charge")) {
                    Date date = date(f[1]);
                    require(contract, "charge before any contract").mCharges.add(new Row(date,
                            amount(f[4]), format(date, TIMESTAMP), f[2], f[3], amount(amount(f[4]))));
                } else if (f[0].equals("trip")) {
                    Date date = date(f[1]);
                    require(contract, "trip before any contract").mTrips.add(new Row(date,
                            amount(f[4]), format(date, TIMESTAMP), f[2], f[3], amount(amount(f[4]))));
                } else if (f[0].equals("reduction")) {
                    Date date = date(f[1]);
                    BigDecimal value = amount(f[3]).abs().negate();
                    require(contract, "reduction before any contract").mTrips.add(new Row(date,
                            value, format(date, DATE), f[2], "Riduzione", amount(value)));
                } else if (f[0].equals("plate")) {
                    require(contract, "plate before any contract").mPlates.add(new Plate(f[1], f[2],
                            date(f[3]), f.length < 5 || f[4].isEmpty() ? null : date(f[4])));
                } else {
                    throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException | ParseException e) {
                throw new IOException(file + ":" + lineNumber + ": " + e, e);
            }
        }

        // The pages show events, charges and trips newest first.
        Comparator<Row> newestFirst = new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return b.mDate.compareTo(a.mDate);
            }
        };
        for (Account each : accounts) {
            for (Contract eachContract : each.mContracts) {
                Collections.sort(eachContract.mEvents, newestFirst);
                Collections.sort(eachContract.mCharges, newestFirst);
                Collections.sort(eachContract.mTrips, newestFirst);
            }
        }
        return accounts;
    }

    private static <T> T require(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * "-30d" (30 days before today) or "dd-MM-yyyy", either maybe followed by " HH:mm".
     */
    private static Date date(String text) throws ParseException {
        String[] parts = text.split("\\s+");
        if (!parts[0].matches("-?\\d+d")) {
            return new SimpleDateFormat(parts.length > 1 ? TIMESTAMP : DATE, Locale.ITALY).parse(text);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(parts[0].substring(0, parts[0].length() - 1)));
        String[] time = (parts.length > 1 ? parts[1] : "00:00").split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALY).format(date);
    }

    /**
     * "1.234,50" to 1234.50.
     */
    private static BigDecimal amount(String text) {
        return new BigDecimal(text.replace(".", "").replace(',', '.'));
    }

    /**
     * 1234.5 to "1234,50".
     */
    private static String amount(BigDecimal value) {
        return String.format(Locale.ITALY, "%.2f", value);
    }
}
