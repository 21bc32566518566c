/*
 * Stand-in for the app's backend server (the e-press shop and reader server), on the JDK's HTTP
 * server. It answers at the paths of retrofit/WebService.java and of utils/ConnectionAddresses
 * with the XML, text and files the app's model classes and tasks read, keeps sessions in the
 * PHPSESSID cookie, and takes its accounts, catalogue and libraries from a data file
 * (stubs/server/data.xml).
 *
 * Start it in a test with StubServer.start(0, dataFile) (a free loopback port), point the app at
 * url(), and stop() it; or from a shell:
 *   java -cp <classes>:<openpdf jar> stubserver.StubServer [port] [data file]
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private static final String COOKIE = "PHPSESSID";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /** The library's prolog; an empty library must be exactly this plus an empty history. */
    private static final String HISTORY_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    /** The answer for a file or base.xml the session may not have (no re-login: ends in 3). */
    private static final String NO_ACCESS = "krymina_3";

    private static final Pattern LIBRARY_TITLE =
            Pattern.compile("/rest/api/library/title/(\\d{1,18})/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})/xml");
    private static final Pattern LIBRARY =
            Pattern.compile("/rest/api/library/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})/(\\d{1,9})/xml");
    private static final Pattern ISSUE = Pattern.compile("/rest/api/issue/(\\d{1,18})");
    private static final Pattern RECOMMENDED = Pattern.compile("/rest/api/recommeded/(\\d{1,18})/xml");
    private static final Pattern COVER = Pattern.compile("/thumb,(\\d{1,5}),0,i(\\d{1,18})_fs\\.jpg");
    private static final Pattern ADVERTISEMENT = Pattern.compile("/i/subscriptions/(\\d{1,18})\\.png");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private volatile boolean verbose;

    private StubServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    /**
     * Starts the server on 127.0.0.1 with the state of the data file. Port 0 takes a free port.
     * With -Dstubserver.verbose=true each request is printed.
     */
    public static StubServer start(int port, File dataFile) throws IOException {
        Store store;
        try {
            store = new Store(dataFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the data file " + dataFile, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        StubServer server = new StubServer(http, executor, store);
        server.verbose = Boolean.getBoolean("stubserver.verbose");
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The address to point the app at: scheme, host and port, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Ends every session, as when they time out on the server: the next request must log in again. */
    public void expireSessions() {
        store.expireSessions();
    }

    /** Whether an account with this login or e-mail exists (e.g. after a registration). */
    public boolean hasUser(String login) {
        return store.findUser(login) != null;
    }

    /** Whether the account's library holds the issue. */
    public boolean owns(String login, long issueId) {
        Store.User user = store.findUser(login);
        Store.Issue issue = store.issue(issueId);
        return user != null && issue != null && store.owns(user, issue);
    }

    /** The issues in the account's basket, in the order they were added (one per item). */
    public List<Long> basketIssueIds(String login) {
        List<Long> ids = new ArrayList<>();
        Store.User user = store.findUser(login);
        if (user != null) {
            for (Store.Item item : store.basket(user)) {
                ids.add(item.issue.id);
            }
        }
        return ids;
    }

    /** The push token last sent for the account, or null. */
    public String firebaseToken(String login) {
        Store.User user = store.findUser(login);
        return user == null ? null : store.firebaseToken(user);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.xml");
        StubServer server = start(port, data);
        server.verbose = true;
        System.out.println("Stand-in server on " + server.url() + " with " + data);
    }

    // ---------------------------------------------------------------- transport

    private static final class Request {
        HttpExchange exchange;
        String method;
        String path;
        Map<String, String> query;
        String body;
        Map<String, String> form;
        Store.Session session;

        String query(String name) {
            return query.get(name);
        }

        int intQuery(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String base() {
            return "http://" + exchange.getRequestHeaders().getFirst("Host");
        }
    }

    private static final class Reply {
        int code = 200;
        String type;
        byte[] body;
        /** Sent with a Content-Length instead of chunked: only the lost-session answer. */
        boolean fixedLength;
        Store.Session newSession;
        boolean dropCookie;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = new Request();
        try {
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.query = parse(exchange.getRequestURI().getRawQuery());
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request.form = parse(request.body);
            request.session = store.session(sessionCookie(exchange));
            reply = route(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "B\u0142\u0105d serwera");
        }
        Store.Session session = reply.newSession != null ? reply.newSession : request.session;
        if (reply.newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.newSession.id + "; Path=/");
        } else if (reply.dropCookie) {
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=deleted; Path=/; Max-Age=0");
        }
        if (session != null && !reply.dropCookie) {
            // The app keeps this header as the session to name in old_session at its next login.
            exchange.getResponseHeaders().add(COOKIE, session.id);
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        // Chunked unless asked otherwise: the app's AuthenticationInterceptor takes a plain
        // response with a Content-Length above 100 for a lost session.
        exchange.sendResponseHeaders(reply.code, reply.fixedLength ? reply.body.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        if (verbose) {
            System.out.println(request.method + " " + exchange.getRequestURI() + " -> " + reply.code
                    + (reply.fixedLength ? " (session lost)" : ""));
        }
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        try {
            for (String part : encoded.split("&")) {
                String[] pair = part.split("=", 2);
                values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        } catch (IllegalArgumentException e) {
            // not a form (e.g. a JSON body): no fields
            values.clear();
        }
        return values;
    }

    private static Reply xml(String body) {
        return new Reply("text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String body) {
        Reply reply = new Reply("text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        reply.code = code;
        return reply;
    }

    private static Reply notFound() {
        return text(404, "Nie znaleziono");
    }

    /**
     * The answer to a request that needs a session when there is none (never logged in, logged
     * out or expired): one line with the krymina marker for the tasks, over 100 bytes and not
     * chunked for the Retrofit interceptor. Both then log in again.
     */
    private static Reply lost() {
        Reply reply = text(200, "<html><head><title>Sesja wygas\u0142a</title></head><body><p>Sesja wygas\u0142a"
                + " albo nie zalogowano. Zaloguj si\u0119 ponownie. (krymina_1)</p></body></html>");
        reply.type = "text/html; charset=UTF-8";
        reply.fixedLength = true;
        return reply;
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Request r) throws IOException {
        String page = r.query("page");
        switch (r.path) {
            case "/e-wydania/login.php":
                return login(r);
            case "/e-wydania/logout.php":
                store.logout(r.session);
                Reply reply = xml(XML_HEAD + "<logout><status>OK</status></logout>");
                reply.dropCookie = true;
                return reply;
            case "/secure/automat.php":
                return "register".equals(page) ? register(r) : notFound();
            case "/secure/index.php":
                if ("remind".equals(page)) {
                    return remind(r);
                }
                return "basket".equals(page) ? basket(r) : notFound();
            case "/e-wydania/category.php":
                return categories();
            case "/rest/api/ios-recommended-category":
                return catalogue(store.recommended());
            case "/e-wydania/catalogue.php":
                return catalogue(r);
            case "/secure/webreader/index.php":
                return "file".equals(page) ? webreader(r) : notFound();
            case "/rest/api/payment/getToken":
                return paymentToken(r);
            case "/rest/api/account/updateInvoiceData":
                return invoiceData(r);
            case "/api/firebase.php":
                return firebase(r);
            case "/secure/ajax.php":
                return "payUGetFormWithNewTransactionId".equals(page) ? basketSummary(r) : notFound();
            default:
                break;
        }
        Matcher m;
        if ((m = LIBRARY_TITLE.matcher(r.path)).matches()) {
            return libraryIssues(r, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)));
        }
        if ((m = LIBRARY.matcher(r.path)).matches()) {
            return libraryTitles(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        }
        if ((m = ISSUE.matcher(r.path)).matches()) {
            Store.Issue issue = store.issue(Long.parseLong(m.group(1)));
            return issue == null ? notFound() : issues(List.of(issue), issue.title, r.session);
        }
        if ((m = RECOMMENDED.matcher(r.path)).matches()) {
            return recommendedFor(store.title(Long.parseLong(m.group(1))));
        }
        if ((m = COVER.matcher(r.path)).matches()) {
            Store.Issue issue = store.issue(Long.parseLong(m.group(2)));
            return issue == null ? notFound()
                    : new Reply("image/png", Media.cover(issue, Integer.parseInt(m.group(1))));
        }
        if ((m = ADVERTISEMENT.matcher(r.path)).matches()) {
            Store.Offer offer = store.offer(Long.parseLong(m.group(1)));
            return offer == null ? notFound() : new Reply("image/png", Media.advertisement(offer));
        }
        return notFound();
    }

    private Reply login(Request r) {
        String oauth = r.query("oauth");
        String oldSession = r.form.get("old_session");
        Store.LoginResult result;
        if (oauth == null || oauth.isEmpty()) {
            result = store.login(r.form.get("login"), r.form.get("password"), oldSession);
        } else if (oauth.equals("g") || oauth.equals("fb")) {
            result = store.socialLogin(oauth, r.form.get("email"), r.form.get("id"), r.form.get("name"), oldSession);
        } else {
            return notFound();
        }
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<login>");
        if (result.session == null) {
            element(sb, "status", "ERROR");
            element(sb, "content", result.error);
            return xml(sb.append("</login>").toString());
        }
        Store.User user = result.session.user;
        element(sb, "status", "OK");
        element(sb, "id", user.id);
        element(sb, "login", user.login);
        if (!Store.isBlank(user.email)) {
            element(sb, "email", user.email);
        }
        Reply reply = xml(sb.append("</login>").toString());
        reply.newSession = result.session;
        return reply;
    }

    private Reply register(Request r) {
        int code = store.register(r.form.get("login"), r.form.get("email"), r.form.get("password"),
                "1".equals(r.form.get("ekiosk_zgoda")));
        return text(200, String.valueOf(code));
    }

    private Reply remind(Request r) {
        return text(200, store.remind(r.form.get("email")) ? "ok" : "Podany adres e-mail nie istnieje.");
    }

    private Reply categories() {
        Map<Integer, List<Store.Category>> byType = new TreeMap<>();
        for (Store.Category category : store.categories()) {
            byType.computeIfAbsent(category.type, type -> new ArrayList<>()).add(category);
        }
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<categories>");
        for (Map.Entry<Integer, List<Store.Category>> type : byType.entrySet()) {
            sb.append("<type>");
            element(sb, "id", type.getKey());
            for (Store.Category category : type.getValue()) {
                sb.append("<category>");
                element(sb, "id", category.id);
                element(sb, "text", category.name);
                sb.append("</category>");
            }
            sb.append("</type>");
        }
        return xml(sb.append("</categories>").toString());
    }

    /** Titles of a category, search hits, or the issues of a title; paged and sorted. */
    private Reply catalogue(Request r) {
        int page = r.intQuery("page", 0);
        int perPage = r.intQuery("perpage", 10);
        int sort = r.intQuery("sort", 0);
        int direction = r.intQuery("direction", 0);
        if (r.query("id_title") != null) {
            Store.Title title = store.title(r.intQuery("id_title", -1));
            if (title == null) {
                return xml(XML_HEAD + "<issues></issues>");
            }
            List<Store.Issue> list = new ArrayList<>(title.issues);
            Comparator<Store.Issue> order = sort == 2 ? Comparator.comparing((Store.Issue i) -> i.price)
                    : Comparator.comparing((Store.Issue i) -> i.date);
            order = order.thenComparing(i -> i.id);
            list.sort(direction == 1 ? order : order.reversed());
            return issues(Store.page(list, page, perPage), title, r.session);
        }
        List<Store.Title> list;
        if (r.query("search") != null) {
            list = store.search(r.query("search"));
        } else if (r.query("id_category") != null) {
            list = store.category(r.intQuery("id_category", -1));
        } else {
            list = new ArrayList<>();
        }
        Store.sort(list, sort, direction, Store.Title::newest);
        return catalogue(Store.page(list, page, perPage));
    }

    private Reply catalogue(List<Store.Title> titles) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<catalogue>");
        for (Store.Title title : titles) {
            title(sb, title, title.newest());
        }
        return xml(sb.append("</catalogue>").toString());
    }

    private Reply libraryTitles(Request r, int page, int perPage, int sort, int direction) {
        if (r.session == null) {
            return lost();
        }
        Store.User user = r.session.user;
        List<Store.Title> list = store.libraryTitles(user);
        Store.sort(list, sort, direction, title -> Store.newestOf(store.ownedIssues(user, title)));
        StringBuilder sb = new StringBuilder(HISTORY_HEAD).append("<history>");
        for (Store.Title title : Store.page(list, page, perPage)) {
            title(sb, title, Store.newestOf(store.ownedIssues(user, title)));
        }
        return xml(sb.append("</history>").toString());
    }

    private Reply libraryIssues(Request r, long titleId, int page, int perPage) {
        if (r.session == null) {
            return lost();
        }
        Store.Title title = store.title(titleId);
        if (title == null) {
            return xml(XML_HEAD + "<issues></issues>");
        }
        return issues(Store.page(store.ownedIssues(r.session.user, title), page, perPage), title, r.session);
    }

    private Reply recommendedFor(Store.Title title) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<issues>");
        if (title != null) {
            for (Store.Title other : store.recommendedFor(title)) {
                // IssueTitlesList reads its entries by IssueTitle's root name, "issue"
                sb.append("<issue>");
                element(sb, "id_title", other.id);
                element(sb, "title_name", other.name);
                element(sb, "image", other.newest().cover());
                sb.append("</issue>");
            }
        }
        return xml(sb.append("</issues>").toString());
    }

    /**
     * base.xml and the page files of an issue. POST asks for the sample's base.xml and GET for
     * the full one, which only an owner gets. Page files of the sample are for everyone, the
     * others only for an owner.
     */
    private Reply webreader(Request r) throws IOException {
        Store.Issue issue = store.issue(r.intQuery("id_issue", -1));
        String file = r.query("file") == null ? "" : r.query("file").replaceFirst("^/", "");
        if (file.equals("base.xml")) {
            if (r.method.equals("POST")) {
                return issue == null || issue.sample == 0 ? text(200, NO_ACCESS) : baseXml(issue, issue.sample);
            }
            if (r.session == null) {
                return lost();
            }
            return issue == null || !store.owns(r.session.user, issue) ? text(200, NO_ACCESS)
                    : baseXml(issue, issue.pages);
        }
        int index = Media.pageOf(file);
        if (issue == null || index < 0 || index >= issue.pages) {
            return text(200, NO_ACCESS);
        }
        if (index >= issue.sample) {
            if (r.session == null) {
                return lost();
            }
            if (!store.owns(r.session.user, issue)) {
                return text(200, NO_ACCESS);
            }
        }
        return file.endsWith(".pdf") ? new Reply("application/pdf", Media.pagePdf(issue, index))
                : new Reply("image/png", Media.thumbnail(issue, index));
    }

    /** The page list of the issue's first pages (all of them for the full issue). */
    private Reply baseXml(Store.Issue issue, int pages) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<pdf><document>");
        for (int index = 0; index < pages; index++) {
            sb.append("<page number=\"").append(index).append("\" symbolic=\"").append(index + 1)
                    .append("\" page_pdf=\"").append(Media.pdfName(index))
                    .append("\" min_url=\"").append(Media.thumbName(index))
                    .append("\" min_width=\"").append(Media.THUMB_WIDTH)
                    .append("\" min_height=\"").append(Media.THUMB_HEIGHT)
                    .append("\" width=\"").append(Media.PAGE_WIDTH)
                    .append("\" height=\"").append(Media.PAGE_HEIGHT).append("\">");
            for (Store.Link link : issue.links) {
                if (link.page == index && (link.target == null || link.target < pages)) {
                    sb.append("<link x1=\"").append(esc(link.x1)).append("\" y1=\"").append(esc(link.y1))
                            .append("\" x2=\"").append(esc(link.x2)).append("\" y2=\"").append(esc(link.y2))
                            .append(link.target != null ? "\" target=\"" + link.target : "\" url=\"" + esc(link.url))
                            .append("\"/>");
                }
            }
            sb.append("</page>");
        }
        sb.append("</document>");
        StringBuilder articles = new StringBuilder();
        for (Store.Article article : issue.articles) {
            if (article.page < pages) {
                articles.append("<article name=\"").append(esc(article.name)).append("\" pageNumber=\"")
                        .append(article.page).append("\"/>");
            }
        }
        if (articles.length() > 0) {
            sb.append("<articles>").append(articles).append("</articles>");
        }
        return xml(sb.append("</pdf>").toString());
    }

    /**
     * Adds an issue ("ewydanie" i) or a subscription from it ("s", with id_subscription) to the
     * session user's basket; a free one (the free-issue claim) goes to the library at once.
     * Without id_issue it only shows the basket.
     */
    private Reply basket(Request r) {
        if (r.session == null) {
            return lost();
        }
        Store.User user = r.session.user;
        if (r.form.containsKey("id_issue")) {
            Store.Issue issue;
            try {
                issue = store.issue(Long.parseLong(r.form.get("id_issue")));
            } catch (NumberFormatException e) {
                issue = null;
            }
            if (issue == null) {
                return text(404, "Nie ma takiego wydania");
            }
            Store.Offer offer = issue.title.single();
            if ("s".equals(r.form.get("ewydanie"))) {
                try {
                    offer = store.offer(Long.parseLong(r.form.get("id_subscription")));
                } catch (NumberFormatException e) {
                    offer = null;
                }
                if (offer == null || offer.title != issue.title || offer.isSingle()) {
                    return text(404, "Nie ma takiej prenumeraty");
                }
            }
            store.addToBasket(user, new Store.Item(issue, offer));
        }
        BigDecimal total = BigDecimal.ZERO;
        List<Store.Item> items = store.basket(user);
        for (Store.Item item : items) {
            total = total.add(item.price());
        }
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<basket>");
        element(sb, "status", "OK");
        element(sb, "items", items.size());
        element(sb, "total", money(total));
        return xml(sb.append("</basket>").toString());
    }

    /**
     * A new order for the basket, as the payment form the app reads by the positions of its
     * quoted values: currency, order id, amount in grosz, notification address, description.
     */
    private Reply basketSummary(Request r) {
        if (r.session == null) {
            return lost();
        }
        Store.Order order = store.newOrder(r.session.user);
        if (order == null) {
            return text(200, "Koszyk jest pusty.");
        }
        BigDecimal total = BigDecimal.ZERO;
        StringBuilder description = new StringBuilder();
        for (Store.Item item : order.items) {
            total = total.add(item.price());
            description.append(description.length() > 0 ? ", " : "").append(item.describe());
        }
        String form = "<form action=\"" + esc(store.orderUrl) + "\" method=\"post\" id=\"payu-form\">"
                + input("customerIp", r.exchange.getRemoteAddress().getAddress().getHostAddress())
                + input("merchantPosId", store.posId)
                + input("currencyCode", store.currency)
                + input("extOrderId", String.valueOf(order.id))
                + input("totalAmount", total.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString())
                + input("notifyUrl", r.base() + "/secure/payu/notify.php")
                + input("continueUrl", r.base() + "/secure/index.php?page=basket")
                + input("description", description.toString())
                + "</form>";
        return new Reply("text/html; charset=UTF-8", form.getBytes(StandardCharsets.UTF_8));
    }

    private static String input(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    /** A merchant token for the payment SDK; the text after the third tag is the token. */
    private Reply paymentToken(Request r) {
        if (r.session == null) {
            return lost();
        }
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            token.append(String.format("%02x", random.nextInt(256)));
        }
        return xml(XML_HEAD + "<response><token>" + token + "</token><expiresIn>43199</expiresIn></response>");
    }

    private Reply invoiceData(Request r) {
        if (r.session == null) {
            return lost();
        }
        store.setInvoice(r.session.user, r.form);
        return xml(XML_HEAD + "<invoice><status>OK</status></invoice>");
    }

    private Reply firebase(Request r) {
        if (r.session == null) {
            return lost();
        }
        String token = r.form.get("token");
        if (Store.isBlank(token)) {
            return text(400, "Brak tokenu");
        }
        store.setFirebaseToken(r.session.user, token);
        return xml(XML_HEAD + "<firebase><status>OK</status></firebase>");
    }

    // ---------------------------------------------------------------- XML of the model classes

    /** An issue list: the issues, then the title's subscriptions that every issue is sold with. */
    private Reply issues(List<Store.Issue> list, Store.Title title, Store.Session session) {
        StringBuilder sb = new StringBuilder(XML_HEAD).append("<issues>");
        Store.User user = session == null ? null : session.user;
        List<Store.Offer> periods = title.periodOffers();
        for (Store.Issue issue : list) {
            sb.append("<i>");
            element(sb, "ii", issue.id);
            element(sb, "nu", issue.number);
            element(sb, "it", title.id);
            element(sb, "tn", title.name);
            element(sb, "rd", issue.date.format(Store.DATE));
            element(sb, "w", "true");
            element(sb, "im", issue.cover());
            String description = description(issue);
            if (!description.isEmpty()) {
                element(sb, "description", description);
            }
            element(sb, "pageNumber", issue.pages);
            element(sb, "publisher", title.publisher);
            element(sb, "frequency", title.frequency);
            if (!periods.isEmpty()) {
                element(sb, "is", periods.get(0).id);
            }
            element(sb, "sd", issue.sample > 0 ? 1 : 0);
            element(sb, "iic", store.ownership(user, issue));
            element(sb, "nk", 0);
            subscription(sb, title.single(), issue.price);
            sb.append("</i>");
        }
        for (Store.Offer offer : periods) {
            subscription(sb, offer, offer.price);
        }
        return xml(sb.append("</issues>").toString());
    }

    /** HTML: the issue's note from the data and the list of its articles. */
    private static String description(Store.Issue issue) {
        StringBuilder html = new StringBuilder();
        if (!Store.isBlank(issue.description)) {
            html.append("<p>").append(esc(issue.description)).append("</p>");
        }
        if (!issue.articles.isEmpty()) {
            html.append("<p>W numerze:</p><ul>");
            for (Store.Article article : issue.articles) {
                html.append("<li>").append(esc(article.name)).append(" (s. ").append(article.page + 1).append(")</li>");
            }
            html.append("</ul>");
        }
        return html.toString();
    }

    private static void subscription(StringBuilder sb, Store.Offer offer, BigDecimal price) {
        sb.append("<subscription type=\"").append(esc(offer.type)).append("\">");
        element(sb, "price", money(price));
        element(sb, "numberOfEditions", offer.editions);
        element(sb, "id", offer.id);
        sb.append("</subscription>");
    }

    /** A title with the data of its newest issue (of the catalogue, or of the user's library). */
    private static void title(StringBuilder sb, Store.Title title, Store.Issue newest) {
        sb.append("<title>");
        element(sb, "it", title.id);
        element(sb, "tn", title.name);
        element(sb, "tc", title.category);
        element(sb, "ii", newest.id);
        element(sb, "type", title.type);
        element(sb, "rd", newest.date.format(Store.DATE));
        element(sb, "price", money(newest.price));
        element(sb, "nk", 0);
        element(sb, "im", newest.cover());
        sb.append("</title>");
    }

    private static void element(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(esc(String.valueOf(value)))
                .append("</").append(name).append('>');
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
