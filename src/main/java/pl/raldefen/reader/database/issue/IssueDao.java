/*
 * Maps Issue objects to rows of table ISSUE and back. Most reads build a selection with ?
 * placeholders and go through queryFirst or queryList, which order by the local _id and turn each
 * row into an Issue through readIssue, whose typed getters keep SQL NULL as Java null. Writes go
 * through allValues, which fills every column, or serverValues, which fills only the non-null
 * server fields; updateIssue picks between them by which ids the Issue carries.
 */
package pl.raldefen.reader.database.issue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.model.Issue;

import timber.log.Timber;

/**
 * SQLite implementation of {@link IIssueDao} over table ISSUE.
 */
public class IssueDao implements IIssueDao {

    public static final String TABLENAME = "ISSUE";

    /**
     * Local row id from AUTOINCREMENT, distinct from ISSUE_ID, the issue's own id, which can
     * appear in several rows, one per USER_ID.
     */
    private static final String ID = "_id";
    private static final String ISSUE_ID = "ISSUE_ID";
    private static final String NUMBER = "NUMBER";
    private static final String TITLE_ID = "TITLE_ID";
    private static final String COVER = "COVER";
    private static final String NAME = "NAME";
    private static final String RELEASE_DATE = "RELEASE_DATE";
    private static final String READ = "READ";
    private static final String DOWNLOADED = "DOWNLOADED";
    private static final String LAST_PAGE_NUMBER = "LAST_PAGE_NUMBER";
    private static final String USER_ID = "USER_ID";
    private static final String STATUS = "STATUS";
    private static final String HIDDEN = "HIDDEN";
    private static final String ID_SUBSCRIPTION = "ID_SUBSCRIPTION";
    private static final String SHOW_DEMO = "SHOW_DEMO";

    private final SQLiteDatabase db;

    public IssueDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the index below, so a second createTable with ifNotExists true
        // fails on neither statement.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + TABLENAME + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ISSUE_ID + " INTEGER, "
                + NUMBER + " TEXT, "
                + TITLE_ID + " INTEGER, "
                + COVER + " TEXT, "
                + NAME + " TEXT, "
                + RELEASE_DATE + " TEXT, "
                + READ + " INTEGER, "
                + DOWNLOADED + " INTEGER, "
                + LAST_PAGE_NUMBER + " INTEGER, "
                + USER_ID + " INTEGER, "
                + STATUS + " INTEGER, "
                + HIDDEN + " INTEGER, "
                + ID_SUBSCRIPTION + " TEXT, "
                + SHOW_DEMO + " INTEGER)");
        // Serves lookups by issue and user; its leading column also serves issueExists and the
        // update by ISSUE_ID alone.
        db.execSQL("CREATE INDEX " + constraint + "IDX_ISSUE_ISSUE_ID_USER_ID ON " + TABLENAME
                + " (" + ISSUE_ID + ", " + USER_ID + ")");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + TABLENAME);
    }

    @Override
    public Issue getIssueByIdAndUserId(Long issueId, Long userId) {
        // A null id becomes the text "null" through String.valueOf, which equals no stored
        // integer, so the result is null rather than a row whose column is NULL.
        return queryFirst(ISSUE_ID + " = ? AND " + USER_ID + " = ?",
                new String[]{String.valueOf(issueId), String.valueOf(userId)});
    }

    @Override
    public List<Issue> getIssuesByTitleIdAndUserId(Long userId, Long titleId) {
        // The arguments follow the selection, titleId first, even though the parameters take
        // userId first.
        return queryList(TITLE_ID + " = ? AND " + USER_ID + " = ?",
                new String[]{String.valueOf(titleId), String.valueOf(userId)});
    }

    @Override
    public Issue getIssueByIdIssueIdTitleIdUser(Long issueId, Long titleId, Long userId) {
        // queryFirst orders by _id, so when several rows match, the earliest inserted one is
        // returned.
        return queryFirst(ISSUE_ID + " = ? AND " + TITLE_ID + " = ? AND " + USER_ID + " = ?",
                new String[]{String.valueOf(issueId), String.valueOf(titleId), String.valueOf(userId)});
    }

    @Override
    public boolean issueExists(Long issueId) {
        // Only _id is fetched and LIMIT 1 stops at the first match, since only whether a row
        // exists matters; no Issue is built.
        try (Cursor cursor = db.query(TABLENAME, new String[]{ID}, ISSUE_ID + " = ?",
                new String[]{String.valueOf(issueId)}, null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    @Override
    public List<Issue> getReadNotDownloadedIssuesByUserId(Long userId) {
        // A NULL DOWNLOADED counts as not downloaded, but READ must be exactly 1, so a NULL READ
        // leaves the row out.
        return queryList(READ + " = 1 AND (" + DOWNLOADED + " IS NULL OR " + DOWNLOADED + " = 0) AND "
                + USER_ID + " = ?", new String[]{String.valueOf(userId)});
    }

    @Override
    public void insertIssue(Issue issue) {
        // insertOrThrow throws SQLException instead of returning -1, so the id set here is always
        // a real row id.
        long rowId = db.insertOrThrow(TABLENAME, null, allValues(issue));
        issue.setId(rowId);
    }

    @Override
    public void updateIssue(Issue issue) {
        int rows;
        // Example: an Issue read by getIssueByIdAndUserId has its _id and rewrites that one row;
        // one parsed from the server with user 7 updates the rows of its ISSUE_ID for user 7; with
        // no user it updates that issue's rows for every user.
        if (issue.getId() != null) {
            rows = db.update(TABLENAME, allValues(issue), ID + " = ?",
                    new String[]{String.valueOf(issue.getId())});
        } else if (issue.getUserId() != null) {
            // When every server field is null, serverValues is empty and SQLiteDatabase.update
            // throws IllegalArgumentException.
            rows = db.update(TABLENAME, serverValues(issue), ISSUE_ID + " = ? AND " + USER_ID + " = ?",
                    new String[]{String.valueOf(issue.getIssueId()), String.valueOf(issue.getUserId())});
        } else {
            rows = db.update(TABLENAME, serverValues(issue), ISSUE_ID + " = ?",
                    new String[]{String.valueOf(issue.getIssueId())});
        }
        // Zero rows means nothing matched; no row is inserted, so a new issue has to go through
        // insertIssue first.
        Timber.d("updateIssue %s: %s rows", issue.getIssueId(), rows);
    }

    private ContentValues allValues(Issue issue) {
        ContentValues values = new ContentValues();
        // Every column is written, nulls as NULL, including ISSUE_ID and USER_ID, so a full
        // write-back can move a row to another issue or user.
        values.put(ISSUE_ID, issue.getIssueId());
        values.put(NUMBER, issue.getNumber());
        values.put(TITLE_ID, issue.getTitleId());
        values.put(COVER, issue.getCover());
        values.put(NAME, issue.getName());
        values.put(RELEASE_DATE, issue.getReleaseDate());
        values.put(READ, issue.getRead());
        values.put(DOWNLOADED, issue.getDownloaded());
        values.put(LAST_PAGE_NUMBER, issue.getLastPageNumber());
        values.put(USER_ID, issue.getUserId());
        values.put(STATUS, issue.getStatus());
        values.put(HIDDEN, issue.getHidden());
        values.put(ID_SUBSCRIPTION, issue.getIdSubscription());
        values.put(SHOW_DEMO, issue.getShowDemoFlag());
        return values;
    }

    /**
     * Only the server data the copy carries: a value missing from the server reply leaves the
     * stored one as it is.
     */
    private ContentValues serverValues(Issue issue) {
        ContentValues values = new ContentValues();
        // ISSUE_ID and USER_ID, which select the rows, and READ, DOWNLOADED, LAST_PAGE_NUMBER and
        // HIDDEN are never put here.
        if (issue.getNumber() != null) values.put(NUMBER, issue.getNumber());
        if (issue.getTitleId() != null) values.put(TITLE_ID, issue.getTitleId());
        if (issue.getCover() != null) values.put(COVER, issue.getCover());
        if (issue.getName() != null) values.put(NAME, issue.getName());
        if (issue.getReleaseDate() != null) values.put(RELEASE_DATE, issue.getReleaseDate());
        if (issue.getStatus() != null) values.put(STATUS, issue.getStatus());
        if (issue.getIdSubscription() != null) values.put(ID_SUBSCRIPTION, issue.getIdSubscription());
        if (issue.getShowDemoFlag() != null) values.put(SHOW_DEMO, issue.getShowDemoFlag());
        return values;
    }

    private Issue queryFirst(String selection, String[] selectionArgs) {
        // A null projection returns every column, which readIssue needs; the limit is passed as
        // the string "1".
        try (Cursor cursor = db.query(TABLENAME, null, selection, selectionArgs, null, null, ID, "1")) {
            return cursor.moveToFirst() ? readIssue(cursor) : null;
        }
    }

    private List<Issue> queryList(String selection, String[] selectionArgs) {
        List<Issue> issues = new ArrayList<>();
        try (Cursor cursor = db.query(TABLENAME, null, selection, selectionArgs, null, null, ID)) {
            // moveToNext starts before the first row, so an empty result gives an empty list,
            // never null.
            while (cursor.moveToNext()) {
                issues.add(readIssue(cursor));
            }
        }
        return issues;
    }

    private Issue readIssue(Cursor cursor) {
        // Columns are found by name, so the table's column order does not matter, but the
        // arguments must follow the Issue constructor's order.
        return new Issue(getLong(cursor, ID), getLong(cursor, ISSUE_ID), getString(cursor, NUMBER),
                getLong(cursor, TITLE_ID), getString(cursor, COVER), getString(cursor, NAME),
                getString(cursor, RELEASE_DATE), getBoolean(cursor, READ), getBoolean(cursor, DOWNLOADED),
                getInteger(cursor, LAST_PAGE_NUMBER), getLong(cursor, USER_ID), getInteger(cursor, STATUS),
                getBoolean(cursor, HIDDEN), getString(cursor, ID_SUBSCRIPTION), getInteger(cursor, SHOW_DEMO));
    }

    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // The isNull check comes first because Cursor.getLong is not defined to give null for
        // NULL, and 0 would read as a real id.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Any non-zero integer reads as true.
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}
