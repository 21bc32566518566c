/*
 * Maps Title objects to rows of table TITLE and back. The two reads order by the local _id and
 * turn rows into Titles through readTitle, whose typed getters keep SQL NULL as Java null. Writes
 * use allValues for a full row or serverValues for the non-null server fields only; updateTitle
 * chooses between them by which ids the Title carries.
 */
package pl.raldefen.reader.database.title;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.model.Title;

import timber.log.Timber;

/**
 * SQLite implementation of {@link ITitleDao} over table TITLE.
 */
public class TitleDao implements ITitleDao {

    public static final String TABLENAME = "TITLE";

    /**
     * Local row id from AUTOINCREMENT; TITLE_ID is the title's own id and can repeat across users.
     */
    private static final String ID = "_id";
    private static final String TITLE_ID = "TITLE_ID";
    private static final String NAME = "NAME";
    private static final String CATEGORY_ID = "CATEGORY_ID";
    private static final String COVER = "COVER";
    private static final String TYPE = "TYPE";
    private static final String READ = "READ";
    private static final String DOWNLOADED = "DOWNLOADED";
    private static final String USER_ID = "USER_ID";
    private static final String RELEASE_DATE = "RELEASE_DATE";
    private static final String PRICE = "PRICE";
    private static final String NEWEST_ISSUE_ID = "NEWEST_ISSUE_ID";

    private final SQLiteDatabase db;

    public TitleDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No index is created here, unlike ISSUE, so lookups by user and title scan the table.
        db.execSQL("CREATE TABLE " + constraint + TABLENAME + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TITLE_ID + " INTEGER, "
                + NAME + " TEXT, "
                + CATEGORY_ID + " INTEGER, "
                + COVER + " TEXT, "
                + TYPE + " INTEGER, "
                + READ + " INTEGER, "
                + DOWNLOADED + " INTEGER, "
                + USER_ID + " INTEGER, "
                + RELEASE_DATE + " TEXT, "
                + PRICE + " REAL, "
                + NEWEST_ISSUE_ID + " INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + TABLENAME);
    }

    @Override
    public List<Title> getTitlesByUserId(Long userId) {
        List<Title> titles = new ArrayList<>();
        // Rows come in _id order, which is insertion order; an unknown user gives an empty list,
        // as does a null userId, which String.valueOf turns into the text "null".
        try (Cursor cursor = db.query(TABLENAME, null, USER_ID + " = ?",
                new String[]{String.valueOf(userId)}, null, null, ID)) {
            while (cursor.moveToNext()) {
                titles.add(readTitle(cursor));
            }
        }
        return titles;
    }

    @Override
    public Title getTitleByUserIdAndTitleId(Long userId, Long titleId) {
        // The arguments match the selection order here, userId then titleId; with duplicate rows
        // the one with the smallest _id is returned.
        try (Cursor cursor = db.query(TABLENAME, null, USER_ID + " = ? AND " + TITLE_ID + " = ?",
                new String[]{String.valueOf(userId), String.valueOf(titleId)}, null, null, ID, "1")) {
            return cursor.moveToFirst() ? readTitle(cursor) : null;
        }
    }

    @Override
    public void insertTitle(Title title) {
        // insertOrThrow throws SQLException on failure rather than returning -1, so setId only
        // ever gets a real row id.
        long rowId = db.insertOrThrow(TABLENAME, null, allValues(title));
        title.setId(rowId);
    }

    @Override
    public void updateTitle(Title title) {
        int rows;
        // Example: a Title loaded from the table rewrites its own row; a server copy for user 3
        // updates that title's rows for user 3; a server copy without a user updates the title's
        // rows for all users.
        if (title.getId() != null) {
            rows = db.update(TABLENAME, allValues(title), ID + " = ?",
                    new String[]{String.valueOf(title.getId())});
        } else if (title.getUserId() != null) {
            // With every server field null, serverValues is empty and update throws
            // IllegalArgumentException.
            rows = db.update(TABLENAME, serverValues(title), TITLE_ID + " = ? AND " + USER_ID + " = ?",
                    new String[]{String.valueOf(title.getTitleId()), String.valueOf(title.getUserId())});
        } else {
            rows = db.update(TABLENAME, serverValues(title), TITLE_ID + " = ?",
                    new String[]{String.valueOf(title.getTitleId())});
        }
        // A count of zero means no row matched; nothing is inserted in that case.
        Timber.d("updateTitle %s: %s rows", title.getTitleId(), rows);
    }

    private ContentValues allValues(Title title) {
        ContentValues values = new ContentValues();
        // Every column is written, nulls as NULL, including TITLE_ID and USER_ID.
        values.put(TITLE_ID, title.getTitleId());
        values.put(NAME, title.getName());
        values.put(CATEGORY_ID, title.getCategoryId());
        values.put(COVER, title.getCover());
        values.put(TYPE, title.getType());
        values.put(READ, title.getRead());
        values.put(DOWNLOADED, title.getDownloaded());
        values.put(USER_ID, title.getUserId());
        values.put(RELEASE_DATE, title.getReleaseDate());
        values.put(PRICE, title.getPrice());
        values.put(NEWEST_ISSUE_ID, title.getNewestIssueId());
        return values;
    }

    /**
     * Only the server data the copy carries: a value missing from the server reply leaves the
     * stored one as it is.
     */
    private ContentValues serverValues(Title title) {
        ContentValues values = new ContentValues();
        // TITLE_ID and USER_ID, which pick the rows, and the local READ and DOWNLOADED flags are
        // never put here.
        if (title.getName() != null) values.put(NAME, title.getName());
        if (title.getCategoryId() != null) values.put(CATEGORY_ID, title.getCategoryId());
        if (title.getCover() != null) values.put(COVER, title.getCover());
        if (title.getType() != null) values.put(TYPE, title.getType());
        if (title.getReleaseDate() != null) values.put(RELEASE_DATE, title.getReleaseDate());
        if (title.getPrice() != null) values.put(PRICE, title.getPrice());
        if (title.getNewestIssueId() != null) values.put(NEWEST_ISSUE_ID, title.getNewestIssueId());
        return values;
    }

    private Title readTitle(Cursor cursor) {
        // Columns are looked up by name; the argument order must match the Title constructor.
        return new Title(getLong(cursor, ID), getLong(cursor, TITLE_ID), getString(cursor, NAME),
                getLong(cursor, CATEGORY_ID), getString(cursor, COVER), getInteger(cursor, TYPE),
                getBoolean(cursor, READ), getBoolean(cursor, DOWNLOADED), getLong(cursor, USER_ID),
                getString(cursor, RELEASE_DATE), getFloat(cursor, PRICE), getLong(cursor, NEWEST_ISSUE_ID));
    }

    private static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static Float getFloat(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // PRICE is a REAL column read back as float, so a stored price keeps only float precision.
        return cursor.isNull(index) ? null : cursor.getFloat(index);
    }

    private static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Any non-zero integer reads as true; the isNull check keeps a missing flag apart from
        // false.
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}
