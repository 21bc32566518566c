/*
 * Stand-in for the backend server's database and business rules (accounts, sessions, catalogue,
 * libraries, baskets and orders). The first state is read from the data file (data.xml); what
 * the app changes (registrations, sessions, claims, baskets, orders, invoice data, push
 * tokens) is kept in memory until the server stops.
 */
package stubserver;

import java.io.File;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.Collator;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Store {

    /** Subscription type of the offer that sells one issue on its own. */
    static final String SINGLE = "pojedynczy numer";

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private static final Locale PL = new Locale("pl", "PL");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD = 6;

    static final class User {
        long id;
        String login;
        String email;
        /** Null for an account made by a social login: it has no password. */
        String password;
        /** "g" or "fb" for a social account, else null. */
        String provider;
        String socialId;
        String name;
        boolean newsletter;
        final Map<String, String> invoice = new LinkedHashMap<>();
        String firebaseToken;
        /** Owned issue id to the id of its ownership record (sent as iic). */
        final Map<Long, Long> owned = new LinkedHashMap<>();
        /** Unpaid items, in the order they were added; an item is there once. */
        final List<Item> basket = new ArrayList<>();
    }

    static final class Category {
        long id;
        int type;
        String name;
    }

    static final class Title {
        long id;
        long category;
        String name;
        String publisher;
        String frequency;
        int type;
        boolean recommended;
        final List<Offer> offers = new ArrayList<>();
        final List<Issue> issues = new ArrayList<>();

        Offer single() {
            for (Offer offer : offers) {
                if (offer.isSingle()) {
                    return offer;
                }
            }
            return null;
        }

        /** The offers other than the single issue, cheapest first. */
        List<Offer> periodOffers() {
            List<Offer> list = new ArrayList<>();
            for (Offer offer : offers) {
                if (!offer.isSingle()) {
                    list.add(offer);
                }
            }
            list.sort(Comparator.comparing((Offer o) -> o.price));
            return list;
        }

        Issue newest() {
            return newestOf(issues);
        }
    }

    static final class Offer {
        long id;
        String type;
        BigDecimal price;
        int editions;
        Title title;

        boolean isSingle() {
            return SINGLE.equals(type);
        }
    }

    static final class Issue {
        long id;
        Title title;
        String number;
        LocalDate date;
        /** Price of this issue alone; the title's single offer unless the data gives another. */
        BigDecimal price;
        int pages;
        /** Number of leading pages in the sample; 0 means no sample. */
        int sample;
        String description;
        final List<Article> articles = new ArrayList<>();
        final List<Link> links = new ArrayList<>();

        String cover() {
            return "i" + id + ".jpg";
        }
    }

    static final class Article {
        int page;
        String name;
    }

    static final class Link {
        int page;
        String x1, y1, x2, y2;
        String url;
        Integer target;
    }

    /** One thing to pay for: an issue alone (offer is the single one) or a subscription from it. */
    static final class Item {
        final Issue issue;
        final Offer offer;

        Item(Issue issue, Offer offer) {
            this.issue = issue;
            this.offer = offer;
        }

        BigDecimal price() {
            return offer.isSingle() ? issue.price : offer.price;
        }

        String describe() {
            String text = issue.title.name + " " + issue.number;
            return offer.isSingle() ? text : text + " (prenumerata " + offer.type + ")";
        }

        boolean sameAs(Item other) {
            return issue == other.issue && offer == other.offer;
        }
    }

    static final class Order {
        int id;
        User user;
        List<Item> items;
    }

    static final class Session {
        final String id;
        final User user;

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    /** Result of a login: a session, or the error text shown to the user. */
    static final class LoginResult {
        final Session session;
        final String error;

        LoginResult(Session session, String error) {
            this.session = session;
            this.error = error;
        }
    }

    final String posId;
    final String currency;
    final String orderUrl;

    private final List<User> users = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final Map<Long, Issue> issues = new HashMap<>();
    private final Map<Long, Offer> offers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextOwnership = 1;
    private int nextOrder = 100001;

    Store(File dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
                .getDocumentElement();
        Element payu = children(root, "payu").get(0);
        posId = payu.getAttribute("posId");
        currency = payu.getAttribute("currency");
        orderUrl = payu.getAttribute("orderUrl");
        for (Element e : children(root, "category")) {
            Category category = new Category();
            category.id = Long.parseLong(e.getAttribute("id"));
            category.type = Integer.parseInt(e.getAttribute("type"));
            category.name = e.getAttribute("name");
            categories.add(category);
        }
        for (Element e : children(root, "title")) {
            titles.add(readTitle(e));
        }
        for (Element e : children(root, "user")) {
            User user = new User();
            user.id = Long.parseLong(e.getAttribute("id"));
            user.login = e.getAttribute("login");
            user.email = e.hasAttribute("email") ? e.getAttribute("email") : user.login;
            user.password = e.getAttribute("password");
            for (String id : e.getAttribute("owns").trim().split("\\s+")) {
                if (!id.isEmpty()) {
                    grant(user, issue(Long.parseLong(id)));
                }
            }
            users.add(user);
        }
    }

    private Title readTitle(Element e) {
        Title title = new Title();
        title.id = Long.parseLong(e.getAttribute("id"));
        title.category = Long.parseLong(e.getAttribute("category"));
        title.name = e.getAttribute("name");
        title.publisher = e.getAttribute("publisher");
        title.frequency = e.getAttribute("frequency");
        title.type = e.hasAttribute("type") ? Integer.parseInt(e.getAttribute("type")) : 1;
        title.recommended = Boolean.parseBoolean(e.getAttribute("recommended"));
        for (Element o : children(e, "offer")) {
            Offer offer = new Offer();
            offer.id = Long.parseLong(o.getAttribute("id"));
            offer.type = o.getAttribute("type");
            offer.price = new BigDecimal(o.getAttribute("price"));
            offer.editions = Integer.parseInt(o.getAttribute("editions"));
            offer.title = title;
            title.offers.add(offer);
            offers.put(offer.id, offer);
        }
        for (Element i : children(e, "issue")) {
            Issue issue = new Issue();
            issue.id = Long.parseLong(i.getAttribute("id"));
            issue.title = title;
            issue.number = i.getAttribute("number");
            issue.date = LocalDate.parse(i.getAttribute("date"), DATE);
            issue.price = i.hasAttribute("price") ? new BigDecimal(i.getAttribute("price"))
                    : title.single().price;
            issue.pages = Integer.parseInt(i.getAttribute("pages"));
            issue.sample = i.hasAttribute("sample") ? Integer.parseInt(i.getAttribute("sample")) : 0;
            issue.description = i.getAttribute("description");
            for (Element a : children(i, "article")) {
                Article article = new Article();
                article.page = Integer.parseInt(a.getAttribute("page"));
                article.name = a.getAttribute("name");
                issue.articles.add(article);
            }
            for (Element l : children(i, "link")) {
                Link link = new Link();
                link.page = Integer.parseInt(l.getAttribute("page"));
                link.x1 = l.getAttribute("x1");
                link.y1 = l.getAttribute("y1");
                link.x2 = l.getAttribute("x2");
                link.y2 = l.getAttribute("y2");
                link.url = l.hasAttribute("url") ? l.getAttribute("url") : null;
                link.target = l.hasAttribute("target") ? Integer.valueOf(l.getAttribute("target")) : null;
                issue.links.add(link);
            }
            title.issues.add(issue);
            issues.put(issue.id, issue);
        }
        return title;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                list.add((Element) node);
            }
        }
        return list;
    }

    static Issue newestOf(List<Issue> list) {
        Issue newest = null;
        for (Issue issue : list) {
            if (newest == null || issue.date.isAfter(newest.date)) {
                newest = issue;
            }
        }
        return newest;
    }

    // ---------------------------------------------------------------- accounts and sessions

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /**
     * E-mail (or login) and password. A new session is opened; the one named old_session, when
     * it is the same user's, is ended.
     */
    synchronized LoginResult login(String login, String password, String oldSession) {
        if (isBlank(login) || isBlank(password)) {
            return new LoginResult(null, "Podaj login i hasło.");
        }
        User user = findUser(login);
        if (user == null || user.password == null || !user.password.equals(password)) {
            return new LoginResult(null, "Nieprawidłowy login lub hasło.");
        }
        return new LoginResult(open(user, oldSession), null);
    }

    /**
     * Google ("g") or Facebook ("fb") account: found by its id, else by its e-mail (then linked),
     * else made as a new account without a password.
     */
    synchronized LoginResult socialLogin(String provider, String email, String socialId, String name,
                                         String oldSession) {
        if (isBlank(email) || isBlank(socialId)) {
            return new LoginResult(null, "Brak danych konta.");
        }
        User user = null;
        for (User u : users) {
            if (provider.equals(u.provider) && socialId.equals(u.socialId)) {
                user = u;
            }
        }
        if (user == null) {
            user = findUser(email);
        }
        if (user == null) {
            user = new User();
            user.id = nextUserId();
            user.login = email;
            user.email = email;
            users.add(user);
        }
        user.provider = provider;
        user.socialId = socialId;
        user.name = name;
        return new LoginResult(open(user, oldSession), null);
    }

    private Session open(User user, String oldSession) {
        Session old = session(oldSession);
        if (old != null && old.user == user) {
            sessions.remove(old.id);
        }
        StringBuilder id = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 26; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        Session session = new Session(id.toString(), user);
        sessions.put(session.id, session);
        return session;
    }

    synchronized void logout(Session session) {
        if (session != null) {
            sessions.remove(session.id);
        }
    }

    synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * The registration codes the app knows: 0 registered, 2 password too short, 4 login exists,
     * 6 bad login (not an e-mail), 7 a required field is empty.
     */
    synchronized int register(String login, String email, String password, boolean newsletter) {
        if (isBlank(login) || isBlank(email) || isBlank(password)) {
            return 7;
        }
        if (!EMAIL.matcher(login).matches() || !login.equalsIgnoreCase(email)) {
            return 6;
        }
        if (password.length() < MIN_PASSWORD) {
            return 2;
        }
        if (findUser(login) != null || findUser(email) != null) {
            return 4;
        }
        User user = new User();
        user.id = nextUserId();
        user.login = login;
        user.email = email;
        user.password = password;
        user.newsletter = newsletter;
        users.add(user);
        return 0;
    }

    /** Whether a password reminder can go out: the e-mail belongs to an account. */
    synchronized boolean remind(String email) {
        for (User user : users) {
            if (!isBlank(email) && email.trim().equalsIgnoreCase(user.email)) {
                return true;
            }
        }
        return false;
    }

    synchronized User findUser(String login) {
        for (User user : users) {
            if (login.equalsIgnoreCase(user.login) || login.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private long nextUserId() {
        long max = 0;
        for (User user : users) {
            max = Math.max(max, user.id);
        }
        return max + 1;
    }

    synchronized void setInvoice(User user, Map<String, String> fields) {
        for (String key : new String[]{"firstname", "lastname", "street", "postcode", "city"}) {
            user.invoice.put(key, fields.getOrDefault(key, ""));
        }
    }

    synchronized void setFirebaseToken(User user, String token) {
        user.firebaseToken = token;
    }

    synchronized String firebaseToken(User user) {
        return user.firebaseToken;
    }

    // ---------------------------------------------------------------- catalogue

    synchronized List<Category> categories() {
        return new ArrayList<>(categories);
    }

    synchronized List<Title> recommended() {
        List<Title> list = new ArrayList<>();
        for (Title title : titles) {
            if (title.recommended) {
                list.add(title);
            }
        }
        return list;
    }

    synchronized List<Title> category(long categoryId) {
        List<Title> list = new ArrayList<>();
        for (Title title : titles) {
            if (title.category == categoryId) {
                list.add(title);
            }
        }
        return list;
    }

    /** Titles whose name holds the text, in any letter case; nothing for a blank text. */
    synchronized List<Title> search(String text) {
        List<Title> list = new ArrayList<>();
        if (isBlank(text)) {
            return list;
        }
        String wanted = text.trim().toLowerCase(PL);
        for (Title title : titles) {
            if (title.name.toLowerCase(PL).contains(wanted)) {
                list.add(title);
            }
        }
        return list;
    }

    synchronized Title title(long id) {
        for (Title title : titles) {
            if (title.id == id) {
                return title;
            }
        }
        return null;
    }

    synchronized Issue issue(long id) {
        return issues.get(id);
    }

    synchronized Offer offer(long id) {
        return offers.get(id);
    }

    /**
     * Up to three other titles to show with a title: those of its category first, then the
     * recommended ones. Fewer than three are never sent, since the app fills three places.
     */
    synchronized List<Title> recommendedFor(Title title) {
        Set<Title> set = new LinkedHashSet<>();
        for (Title t : titles) {
            if (t != title && t.category == title.category) {
                set.add(t);
            }
        }
        for (Title t : titles) {
            if (t != title && t.recommended) {
                set.add(t);
            }
        }
        List<Title> list = new ArrayList<>(set);
        return list.size() < 3 ? new ArrayList<>() : list.subList(0, 3);
    }

    /**
     * Sorts as the app asks: sort 0 by date of the newest issue, 1 by name, 2 by price; direction
     * 1 ascending, 0 descending. The newest issue is the one chosen by newest.
     */
    static void sort(List<Title> list, int sort, int direction, java.util.function.Function<Title, Issue> newest) {
        Collator collator = Collator.getInstance(PL);
        Comparator<Title> order;
        if (sort == 1) {
            order = (a, b) -> collator.compare(a.name, b.name);
        } else if (sort == 2) {
            order = Comparator.comparing((Title t) -> newest.apply(t).price);
        } else {
            order = Comparator.comparing((Title t) -> newest.apply(t).date);
        }
        order = order.thenComparing(t -> t.id);
        list.sort(direction == 1 ? order : order.reversed());
    }

    static <T> List<T> page(List<T> list, int page, int perPage) {
        int from = Math.max(0, page) * Math.max(1, perPage);
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(1, perPage))));
    }

    // ---------------------------------------------------------------- libraries and buying

    synchronized boolean owns(User user, Issue issue) {
        return user != null && user.owned.containsKey(issue.id);
    }

    /** The ownership record id of the issue for this user, 0 when not owned. */
    synchronized long ownership(User user, Issue issue) {
        return user == null ? 0 : user.owned.getOrDefault(issue.id, 0L);
    }

    /** Titles of which the user owns at least one issue. */
    synchronized List<Title> libraryTitles(User user) {
        List<Title> list = new ArrayList<>();
        for (Title title : titles) {
            if (!ownedIssues(user, title).isEmpty()) {
                list.add(title);
            }
        }
        return list;
    }

    /** The user's issues of one title, newest first. */
    synchronized List<Issue> ownedIssues(User user, Title title) {
        List<Issue> list = new ArrayList<>();
        for (Issue issue : title.issues) {
            if (user.owned.containsKey(issue.id)) {
                list.add(issue);
            }
        }
        list.sort(Comparator.comparing((Issue i) -> i.date).reversed());
        return list;
    }

    private void grant(User user, Issue issue) {
        if (!user.owned.containsKey(issue.id)) {
            user.owned.put(issue.id, nextOwnership++);
        }
    }

    /**
     * What an item gives once paid: the issue alone, or for a subscription this issue and the
     * title's following issues up to the offer's number of editions.
     */
    private void grant(User user, Item item) {
        if (item.offer.isSingle()) {
            grant(user, item.issue);
            return;
        }
        List<Issue> list = new ArrayList<>();
        for (Issue issue : item.issue.title.issues) {
            if (!issue.date.isBefore(item.issue.date)) {
                list.add(issue);
            }
        }
        list.sort(Comparator.comparing((Issue i) -> i.date));
        for (Issue issue : list.subList(0, Math.min(item.offer.editions, list.size()))) {
            grant(user, issue);
        }
    }

    /**
     * Adds an item to the user's basket. A free item (price 0) goes straight to the library
     * instead, as does nothing already owned. Returns true when the library got it.
     */
    synchronized boolean addToBasket(User user, Item item) {
        if (item.price().signum() == 0) {
            grant(user, item);
            return true;
        }
        if (item.offer.isSingle() && owns(user, item.issue)) {
            return false;
        }
        for (Item present : user.basket) {
            if (present.sameAs(item)) {
                return false;
            }
        }
        user.basket.add(item);
        return false;
    }

    synchronized List<Item> basket(User user) {
        return new ArrayList<>(user.basket);
    }

    /** A new order (a new transaction id) for what is in the basket now; null for an empty one. */
    synchronized Order newOrder(User user) {
        if (user.basket.isEmpty()) {
            return null;
        }
        Order order = new Order();
        order.id = nextOrder++;
        order.user = user;
        order.items = new ArrayList<>(user.basket);
        return order;
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
