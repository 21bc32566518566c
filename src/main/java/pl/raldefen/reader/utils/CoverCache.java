package pl.raldefen.reader.utils;

/**
 * Values handed between screens for the life of the process: the issue being opened in the reader
 * and what its buy page shows, and the size of the user's library read after login.
 */
public class CoverCache {

    /**
     * Number of titles in the user's library, read after each login. Null or 0 starts the main
     * screen on the recommended list.
     */
    public static Integer countOfBoughtTitles;

    /**
     * The category the catalogue shows; 100901 is the recommended list.
     */
    public static Long categoryId;

    /**
     * The issue the reader opens.
     */
    public static Long titleId;
    public static Long issueId;
    public static boolean isSample;

    /**
     * The subscription id of the issue the reader opens (its advertisement).
     */
    public static String idSubscription;

    /**
     * Page of the sample read last, where the next sample opens.
     */
    public static int lastSamplePage;

    /**
     * Shown on the buy page at the end of a sample: price, issue name, its cover file, and whether
     * the issue can be bought on its own.
     */
    public static String cost;
    public static String issueName;
    public static String coverPath;
    public static boolean isSingleToBuy;

    /**
     * Set by the buy page so that the issue details screen opens the buying options when it comes
     * back.
     */
    public static boolean openBuyDialog;
}
