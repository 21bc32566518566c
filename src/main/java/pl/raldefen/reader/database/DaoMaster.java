package pl.raldefen.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.raldefen.reader.database.issue.IssueDao;
import pl.raldefen.reader.database.title.TitleDao;
import pl.raldefen.reader.database.user.UserDao;

import timber.log.Timber;

/**
 * Entry point to the local database: owns the schema (tables ISSUE, TITLE and USER) and opens
 * sessions over an open database.
 */
public class DaoMaster {

    public static final int SCHEMA_VERSION = 1;

    private final SQLiteDatabase db;

    public DaoMaster(SQLiteDatabase db) {
        this.db = db;
    }

    public DaoSession newSession() {
        return new DaoSession(db);
    }

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        IssueDao.createTable(db, ifNotExists);
        TitleDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        IssueDao.dropTable(db, ifExists);
        TitleDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
    }

    /**
     * One helper per process, so every caller shares the same open database. A schema change
     * drops all tables and creates them again: the stored rows are only a cache of server data
     * and are filled again at the next login and list refresh.
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        private static DevOpenHelper instance;

        private final Context context;

        private DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
            this.context = context;
        }

        /**
         * A new helper is made when the application context changes (a new process state, e.g.
         * between Robolectric tests), otherwise the open one is returned.
         */
        public static synchronized DevOpenHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            Context appContext = context.getApplicationContext();
            if (instance == null || instance.context != appContext) {
                instance = new DevOpenHelper(appContext, name, factory);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Timber.i("Creating tables for schema version %s", SCHEMA_VERSION);
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.i("Upgrading schema from version %s to %s by dropping all tables", oldVersion, newVersion);
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
