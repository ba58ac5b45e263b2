package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A small working replacement of the operator's web site for runs and tests. It serves on
 * 127.0.0.1 the pages under /AutostradeETIWeb/ that TelepassClient reads, all rendered from the
 * accounts of a plain data file (sample-account.txt describes the format): the login with its
 * session cookie, the contracts, a contract's credit and events, its charges, its trips as a PDF
 * and its device's licence plates, whose changes it applies to its data in memory.
 */
public class TelepassSite {
    private static final String ROOT = "/AutostradeETIWeb/";
    private static final String RESERVED = ROOT + "ricaricabile/";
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
     * Serves the accounts of the data file on 127.0.0.1 at the given port (0 for a free one).
     */
    public static TelepassSite start(File dataFile, int port) throws IOException {
        TelepassSite site = new TelepassSite(readAccounts(dataFile), port);
        site.mServer.start();
        return site;
    }

    private TelepassSite(List<Account> accounts, int port) throws IOException {
        mAccounts = accounts;
        mServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::serve);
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
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        System.out.println("Telepass site stand-in at " + start(new File(args[0]), port).getUrl());
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            Map<String, String> params = params(exchange, post);
            Account account = sessionAccount(exchange);

            if (path.equals(ROOT + "login.jsp") || path.equals(ROOT + "loginError.jsp")) {
                html(exchange, 200, "Accesso", (path.endsWith("Error.jsp")
                        ? "<p class=\"errore\">Username o password non corretti</p>\n" : "")
                        + "<form name=\"formLogin\" method=\"post\" action=\"Login\">\n"
                        + "<input type=\"text\" name=\"username\"/>\n"
                        + "<input type=\"password\" name=\"password\"/>\n"
                        + "<input type=\"submit\" value=\"Accedi\"/>\n</form>");
            } else if (path.equals(ROOT + "Login") && post) {
                login(exchange, params);
            } else if (path.startsWith(RESERVED) && account == null) {
                redirect(exchange, ROOT + "login.jsp");
            } else if (path.equals(RESERVED + "contratti.jsp")) {
                List<String[]> rows = account.contracts().stream().map(contract -> new String[] {
                        contract.clientCode(), contract.code(), contract.number()})
                        .collect(Collectors.toList());
                html(exchange, 200, "I tuoi contratti", table("contratti",
                        new String[] {"codiceCliente", "codiceContratto", "numeroContratto"},
                        new String[] {"Codice cliente", "Codice contratto", "Numero"}, rows));
            } else if (path.startsWith(RESERVED)) {
                contractPage(exchange, path.substring(RESERVED.length()), post, params, account);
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
            if (account.username().equals(params.get("username"))
                    && account.password().equals(params.get("password"))) {
                String session = UUID.randomUUID().toString();
                mSessions.put(session, account);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session
                        + "; Path=/AutostradeETIWeb; HttpOnly");
                redirect(exchange, RESERVED + "contratti.jsp");
                return;
            }
        }
        redirect(exchange, ROOT + "loginError.jsp");
    }

    /**
     * The pages of one of the account's contracts, named by codiceCliente and codiceContratto.
     */
    private static void contractPage(HttpExchange exchange, String page, boolean post,
                                     Map<String, String> params, Account account)
            throws IOException {
        Contract contract = null;
        for (Contract candidate : account.contracts()) {
            if (candidate.clientCode().equals(params.get("codiceCliente"))
                    && candidate.code().equals(params.get("codiceContratto"))) {
                contract = candidate;
            }
        }
        if (contract == null) {
            html(exchange, 404, "Errore", "<p>Contratto non trovato</p>");
        } else if (page.equals("dettaglioContratto.jsp")) {
            html(exchange, 200, "Contratto N. " + esc(contract.number()),
                    "<p>Credito residuo: <span id=\"credito\">" + amount(contract.credit())
                    + " &euro;</span></p>\n" + table("eventi", new String[] {"data", "descrizione"},
                    new String[] {"Data", "Evento"}, texts(contract.events())));
        } else if (page.equals("ricariche.jsp")) {
            html(exchange, 200, "Ricariche del contratto N. " + esc(contract.number()),
                    table("ricariche", new String[] {"data", "canale", "numero", "importo"},
                            new String[] {"Data", "Canale", "Numero", "Importo"},
                            texts(contract.charges())));
        } else if (page.equals("ListaViaggiRicaricabile")) {
            send(exchange, 200, "application/pdf", tripsPdf(contract));
        } else if (page.equals("apparato.jsp")) {
            html(exchange, 200, "Apparato del contratto N. " + esc(contract.number()),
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

    private static String plates(Contract contract, boolean enabled) {
        List<String[]> rows = contract.plates().stream()
                .filter(plate -> plate[3].isEmpty() == enabled).collect(Collectors.toList());
        return table(enabled ? "targheAbilitate" : "targheDisabilitate",
                new String[] {"targa", "nazione", "dataInizio", "dataFine"},
                new String[] {"Targa", "Nazione", "Data inizio", "Data fine"}, rows);
    }

    /**
     * Applies a plate change: "inserisci" adds an enabled plate (one switched on again gets a new
     * record), "elimina" ends an enabled plate, "modifica" renumbers one. Null when done, else why.
     */
    private static String changePlate(Contract contract, Map<String, String> params) {
        String operation = params.getOrDefault("operazione", "");
        String number = params.getOrDefault("targa", "").trim().toUpperCase(Locale.ITALY);
        String country = params.getOrDefault("nazione", "").trim();
        String today = format(new Date(), DATE);
        if (number.length() < 4 || country.isEmpty()) {
            return "Targa o nazione non valida";
        }
        String[] enabled = enabledPlate(contract, number, null);
        String taken = "La targa " + number + " è già abilitata";

        if (operation.equals("inserisci")) {
            if (enabled != null) {
                return taken;
            }
            contract.plates().add(new String[] {number, country, today, ""});
        } else if (operation.equals("elimina")) {
            String[] plate = enabledPlate(contract, number, country);
            if (plate == null) {
                return "La targa " + number + " non è abilitata";
            }
            plate[3] = today;
        } else if (operation.equals("modifica")) {
            String[] old = enabledPlate(contract, params.getOrDefault("vecchiaTarga", ""),
                    params.getOrDefault("vecchiaNazione", ""));
            if (old == null) {
                return "La targa da modificare non è abilitata";
            }
            if (enabled != null && enabled != old) {
                return taken;
            }
            old[0] = number;
            old[1] = country;
        } else {
            return "Operazione sconosciuta";
        }
        return null;
    }

    /**
     * The enabled plate with the number, and with the country unless that is null.
     */
    private static String[] enabledPlate(Contract contract, String number, String country) {
        return contract.plates().stream().filter(plate -> plate[3].isEmpty()
                && plate[0].equalsIgnoreCase(number.trim())
                && (country == null || plate[1].equals(country.trim()))).findFirst().orElse(null);
    }

    /**
     * The trips list: one text line per trip ("dd-MM-yyyy HH:mm", gate, type, cost) or reduction
     * (date, description, "Riduzione", negative amount), newest first, under a title and a header
     * row, with the totals at the end.
     */
    private static byte[] tripsPdf(Contract contract) throws IOException {
        List<String[]> rows = texts(contract.trips());
        BigDecimal trips = contract.trips().stream().map(Row::amount)
                .filter(amount -> amount.signum() > 0).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal reductions = contract.trips().stream().map(Row::amount)
                .filter(amount -> amount.signum() < 0).reduce(BigDecimal.ZERO, BigDecimal::add)
                .negate();

        try (PDDocument document = new PDDocument()) {
            int pages = Math.max(1, (rows.size() + PDF_ROWS_PER_PAGE - 1) / PDF_ROWS_PER_PAGE);
            for (int page = 0; page < pages; page++) {
                PDPage pdfPage = new PDPage(PDRectangle.A4);
                document.addPage(pdfPage);
                try (PDPageContentStream stream = new PDPageContentStream(document, pdfPage)) {
                    text(stream, 40, 800, 14, "Telepass - Lista viaggi");
                    text(stream, 40, 782, 10, "Contratto N. " + contract.number() + " - Pagina "
                            + (page + 1) + " di " + pages);
                    float y = 755;
                    pdfRow(stream, y, 10, new String[] {"Data", "Stazione", "Tipo", "Importo"});
                    int end = Math.min(rows.size(), (page + 1) * PDF_ROWS_PER_PAGE);
                    for (int i = page * PDF_ROWS_PER_PAGE; i < end; i++) {
                        y -= 15;
                        pdfRow(stream, y, 9, rows.get(i));
                    }
                    if (page == pages - 1) {
                        text(stream, 40, y - 30, 10, "Totale viaggi: " + amount(trips));
                        text(stream, 40, y - 45, 10, "Totale riduzioni: " + amount(reductions));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Date, gate and type left-aligned in their columns, the amount right-aligned.
     */
    private static void pdfRow(PDPageContentStream stream, float y, float size, String[] cells)
            throws IOException {
        text(stream, 40, y, size, cells[0]);
        text(stream, 140, y, size, cells[1]);
        text(stream, 390, y, size, cells[2]);
        text(stream, 550 - PDType1Font.HELVETICA.getStringWidth(cells[3]) / 1000 * size, y, size,
                cells[3]);
    }

    private static void text(PDPageContentStream stream, float x, float y, float size, String text)
            throws IOException {
        stream.beginText();
        stream.setFont(PDType1Font.HELVETICA, size);
        stream.newLineAtOffset(x, y);
        stream.showText(text);
        stream.endText();
    }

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

    /**
     * The query's parameters and, for a POST, the form's.
     */
    private static Map<String, String> params(HttpExchange exchange, boolean post)
            throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = post ? new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8) : "";
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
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

    /**
     * A table with the id, a header row and a row for each of rows, whose cells get the classes.
     */
    private static String table(String id, String[] classes, String[] headers,
                                List<String[]> rows) {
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

    /**
     * The rows' texts, newest first.
     */
    private static List<String[]> texts(List<Row> rows) {
        return rows.stream().sorted((a, b) -> b.date().compareTo(a.date())).map(Row::texts)
                .collect(Collectors.toList());
    }

    private record Account(String username, String password, List<Contract> contracts) {
        Account(String username, String password) {
            this(username, password, new ArrayList<>());
        }
    }

    /**
     * trips holds the trips and the reductions (negative amounts); plates the number, country,
     * begin date and end date ("" while the plate is enabled) of each.
     */
    private record Contract(String clientCode, String code, String number, BigDecimal credit,
                            List<Row> events, List<Row> charges, List<Row> trips,
                            List<String[]> plates) {
        Contract(String clientCode, String code, String number, BigDecimal credit) {
            this(clientCode, code, number, credit, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>());
        }
    }

    /**
     * A dated row with its texts as the pages show them (the first one is its date).
     */
    private record Row(Date date, BigDecimal amount, String... texts) {
    }

    /**
     * Reads the data file: "|"-separated records, one a line, each after the account or contract
     * it belongs to; blank lines and lines starting with "#" are skipped.
     */
    private static List<Account> readAccounts(File file) throws IOException {
        List<Account> accounts = new ArrayList<>();
        Account account = null;
        Contract contract = null;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).trim().split("\\s*\\|\\s*", -1);
            try {
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                } else if (!f[0].equals("account")) {
                    Objects.requireNonNull(f[0].equals("contract") ? account : contract,
                            f[0] + " before its account or contract");
                }
                Date date = f[0].matches("event|charge|trip|reduction") ? date(f[1]) : null;
                switch (f[0]) {
                    case "account" -> {
                        account = new Account(f[1], f[2]);
                        accounts.add(account);
                        contract = null;
                    }
                    case "contract" -> {
                        contract = new Contract(f[1], f[2], f[3], amount(f[4]));
                        account.contracts().add(contract);
                    }
                    case "event" -> contract.events().add(
                            new Row(date, null, format(date, DATE), f[2]));
                    case "charge", "trip" -> (f[0].equals("trip") ? contract.trips()
                            : contract.charges()).add(new Row(date, amount(f[4]),
                            format(date, TIMESTAMP), f[2], f[3], amount(amount(f[4]))));
                    case "reduction" -> contract.trips().add(new Row(date,
                            amount(f[3]).abs().negate(), format(date, DATE), f[2], "Riduzione",
                            amount(amount(f[3]).abs().negate())));
                    case "plate" -> contract.plates().add(new String[] {f[1], f[2],
                            format(date(f[3]), DATE),
                            f.length < 5 || f[4].isEmpty() ? "" : format(date(f[4]), DATE)});
                    default -> throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException | ParseException e) {
                throw new IOException(file + ":" + (i + 1) + ": " + e, e);
            }
        }
        return accounts;
    }

    /**
     * "-30d" (30 days before today) or "dd-MM-yyyy", either maybe followed by " HH:mm".
     */
    private static Date date(String text) throws ParseException {
        String[] parts = text.split("\\s+");
        if (parts[0].matches("-?\\d+d")) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(parts[0].replace("d", "")));
            text = format(calendar.getTime(), DATE) + (parts.length > 1 ? " " + parts[1] : "");
        }
        return new SimpleDateFormat(text.length() > 10 ? TIMESTAMP : DATE, Locale.ITALY)
                .parse(text);
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALY).format(date);
    }

    private static BigDecimal amount(String text) {
        return new BigDecimal(text.replace(".", "").replace(',', '.'));
    }

    private static String amount(BigDecimal value) {
        return String.format(Locale.ITALY, "%.2f", value);
    }
}
