/*
 * Stores and reads User rows in the USER table through the database handed to the constructor, and
 * createTable must have run on it before any other call. values maps each User field to its column
 * and queryFirst maps a row back, so a new column needs both changed together. Lookups by id or
 * login return the first matching row in _id order, or null. insertUser throws on an id that is
 * already stored, while updateUser overwrites every column of the row with the user's id.
 */
package pl.raldefen.reader.database.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.raldefen.reader.model.User;

import timber.log.Timber;

/**
 * Accounts that logged in on this device, table USER, keyed by the server's user id.
 */
public class UserDao {

    public static final String TABLENAME = "USER";

    /**
     * As INTEGER PRIMARY KEY this column is SQLite's rowid: values always puts the user's id, and
     * a null id makes SQLite pick the next rowid on insert.
     */
    private static final String ID = "_id";
    private static final String LOGIN = "LOGIN";
    private static final String PASSWORD = "PASSWORD";
    private static final String EMAIL = "EMAIL";
    private static final String LOGIN_TYPE = "LOGIN_TYPE";
    private static final String SOCIAL_ID = "SOCIAL_ID";
    private static final String FIRSTNAME = "FIRSTNAME";
    private static final String LASTNAME = "LASTNAME";
    private static final String STREET = "STREET";
    private static final String POSTCODE = "POSTCODE";
    private static final String CITY = "CITY";
    private static final String COUNTRY = "COUNTRY";

    private final SQLiteDatabase db;

    public UserDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is, old columns included; with
        // false an existing table makes execSQL throw.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + TABLENAME + " ("
                + ID + " INTEGER PRIMARY KEY, "
                + LOGIN + " TEXT, "
                + PASSWORD + " TEXT, "
                + EMAIL + " TEXT, "
                + LOGIN_TYPE + " TEXT, "
                + SOCIAL_ID + " TEXT, "
                + FIRSTNAME + " TEXT, "
                + LASTNAME + " TEXT, "
                + STREET + " TEXT, "
                + POSTCODE + " TEXT, "
                + CITY + " TEXT, "
                + COUNTRY + " TEXT)");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + TABLENAME);
    }

    /**
     * @return the stored user, or null when this id never logged in here
     */
    public User getUserById(Long id) {
        // A null id becomes the text "null", which equals no integer _id, so it gives null.
        return queryFirst(ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * @return the user stored under this login name, or null
     */
    public User getUserByLogin(String login) {
        // LOGIN is not unique, so when several rows share a login, queryFirst's order returns the
        // one with the lowest _id.
        return queryFirst(LOGIN + " = ?", new String[]{login});
    }

    public void insertUser(User user) {
        // A second insert with the same id throws SQLException, so an account already stored goes
        // through updateUser.
        db.insertOrThrow(TABLENAME, null, values(user));
    }

    public void updateUser(User user) {
        // rows is 0 when no row has this id; nothing is inserted then, and the miss only shows in
        // the log.
        int rows = db.update(TABLENAME, values(user), ID + " = ?", new String[]{String.valueOf(user.getId())});
        Timber.d("updateUser %s: %s rows", user.getId(), rows);
    }

    private ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put(ID, user.getId());
        values.put(LOGIN, user.getLogin());
        values.put(PASSWORD, user.getPassword());
        values.put(EMAIL, user.getEmail());
        values.put(LOGIN_TYPE, user.getLoginType());
        values.put(SOCIAL_ID, user.getSocialId());
        values.put(FIRSTNAME, user.getFirstname());
        values.put(LASTNAME, user.getLastname());
        values.put(STREET, user.getStreet());
        values.put(POSTCODE, user.getPostcode());
        values.put(CITY, user.getCity());
        values.put(COUNTRY, user.getCountry());
        return values;
    }

    private User queryFirst(String selection, String[] selectionArgs) {
        // The _id order with limit "1" makes the chosen row fixed, and try-with-resources closes
        // the cursor on both returns.
        try (Cursor cursor = db.query(TABLENAME, null, selection, selectionArgs, null, null, ID, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            user.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            user.setLogin(getString(cursor, LOGIN));
            user.setPassword(getString(cursor, PASSWORD));
            user.setEmail(getString(cursor, EMAIL));
            user.setLoginType(getString(cursor, LOGIN_TYPE));
            user.setSocialId(getString(cursor, SOCIAL_ID));
            user.setFirstname(getString(cursor, FIRSTNAME));
            user.setLastname(getString(cursor, LASTNAME));
            user.setStreet(getString(cursor, STREET));
            user.setPostcode(getString(cursor, POSTCODE));
            user.setCity(getString(cursor, CITY));
            user.setCountry(getString(cursor, COUNTRY));
            return user;
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Cursor.getString on a NULL column is left to the implementation, so this check makes a
        // missing value always come back as null.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}
