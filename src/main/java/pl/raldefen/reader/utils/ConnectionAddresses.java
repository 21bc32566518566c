package pl.raldefen.reader.utils;

/**
 * Addresses of the server's requests. The tasks' addresses and the re-login start with
 * getServerAddress(); Retrofit's base URL is the API host. With the reader.server property set,
 * both go to that one server.
 */
public class ConnectionAddresses {

    /**
     * Java system property that points the app at another server, e.g.
     * -Dreader.server=http://127.0.0.1:8080 (scheme, host and port, no trailing slash).
     */
    public static final String SERVER_PROPERTY = "reader.server";

    private static final String DEFAULT_SERVER = "https://payments.example";

    /**
     * The public website where issues are shown and sold.
     */
    private static final String WEBSITE = "http://www.newsstand.example";

    private static final String LOGIN_PATH = "/e-wydania/login.php";

    /**
     * The server the tasks' requests go to, without a trailing slash. It is read on every call, so a
     * changed property applies to the next request.
     */
    public static String getServerAddress() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /**
     * A login of the given type: "" or "Server" is the e-mail and password login, "Google" and any
     * other (Facebook) type the social media login with its oauth parameter.
     */
    public static String getLoginAddress(String loginType) {
        String address = getServerAddress() + LOGIN_PATH;
        if (loginType.isEmpty() || loginType.equals("Server")) {
            return address;
        }
        return address + "?oauth=" + (loginType.equals("Google") ? "g" : "fb");
    }

    public static String getLogoutAddress() {
        return getServerAddress() + "/e-wydania/logout.php";
    }

    /**
     * A page of a catalogue title's issues, e.g. page 2 of title 45 with 10 per page.
     */
    public static String getCatalogueIssuesAddress(int page, Long titleId, int perPage) {
        return getServerAddress() + "/e-wydania/catalogue.php?id_title=" + titleId
                + "&page=" + page + "&perpage=" + perPage + "&sort=0&direction=0";
    }

    public static String getImageAdvertismentAddress(String subscriptionId) {
        return getServerAddress() + "/i/subscriptions/" + subscriptionId + ".png";
    }

    public static String getPayuTokenAddress() {
        return getServerAddress() + "/rest/api/payment/getToken";
    }

    /**
     * Titles recommended with the given title.
     */
    public static String getRecommendedAddress(long titleId) {
        return getServerAddress() + "/rest/api/recommeded/" + titleId + "/xml";
    }

    public static String getBasketSummaryAddress() {
        return getServerAddress() + "/secure/ajax.php?page=payUGetFormWithNewTransactionId&android=1";
    }

    public static String getRecommendedCategoryAddress() {
        return getServerAddress() + "/rest/api/ios-recommended-category";
    }

    public static String getSampleBaseXmlAddress(Long issueId) {
        return getServerAddress() + "/secure/webreader/index.php?file=/base.xml&page=file&id_issue=" + issueId;
    }

    public static String getNewBaseXmlAddress(Long issueId) {
        return getServerAddress() + "/secure/webreader/index.php?page=file&file=/base.xml&id_issue=" + issueId;
    }

    public static String getAddToBasketAddress() {
        return getServerAddress() + "/secure/index.php?page=basket";
    }

    public static String getIssueDetailsTaskAddress(Long issueId) {
        return getServerAddress() + "/rest/api/issue/" + issueId;
    }

    /**
     * A page's thumbnail file at the address the issue's files are served from.
     */
    public static String getThumbNewAddress(String thumbFile, String serverAddress) {
        return serverAddress + thumbFile;
    }

    /**
     * A page's PDF file at the address the issue's files are served from.
     */
    public static String getPdfAddress(String serverAddress, String pdfFile) {
        return serverAddress + pdfFile;
    }

    /**
     * The issue's page on the website, e.g. http://www.newsstand.example/gazeta_lodz/123.
     */
    public static String getShareAddress(String issueId, String issueName) {
        return WEBSITE + "/" + issueName + "/" + issueId;
    }
}
