/*
 * Hands out the issue, title and user DAOs over the "reader-db" database; each getter opens a
 * fresh session through getSession, so DAOs from separate calls share the database but not a
 * session.
 */
package pl.raldefen.reader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import pl.raldefen.reader.database.DaoMaster;
import pl.raldefen.reader.database.DaoSession;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.database.title.ITitleDao;
import pl.raldefen.reader.database.user.UserDao;

/**
 * DAOs over the local database "reader-db". All calls are synchronous.
 */
public class DbTools {

    private static final String DATABASE_NAME = "reader-db";

    private static DaoSession getSession(Context context) {
        SQLiteDatabase database = DaoMaster.DevOpenHelper.getInstance(context, DATABASE_NAME, null)
                .getWritableDatabase();
        // Nothing here is cached: each call wraps the writable database in a new DaoMaster and
        // session.
        return new DaoMaster(database).newSession();
    }

    public static IIssueDao getIssueDao(Context context) {
        return getSession(context).getIssueDao();
    }

    public static ITitleDao getTitleDao(Context context) {
        return getSession(context).getTitleDao();
    }

    public static UserDao getUserDao(Context context) {
        return getSession(context).getUserDao();
    }
}
