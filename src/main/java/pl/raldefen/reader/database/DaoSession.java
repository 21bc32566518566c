/*
 * Makes the three DAOs once, all over the same database, and each getter returns that same
 * instance every time, so the callers of one session share them.
 */
package pl.raldefen.reader.database;

import android.database.sqlite.SQLiteDatabase;

import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.database.issue.IssueDao;
import pl.raldefen.reader.database.title.ITitleDao;
import pl.raldefen.reader.database.title.TitleDao;
import pl.raldefen.reader.database.user.UserDao;

/**
 * The DAOs over one open database.
 */
public class DaoSession {

    /**
     * Issues and titles are handed out through their interfaces, users through the concrete class.
     */
    private final IIssueDao issueDao;
    private final ITitleDao titleDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db) {
        issueDao = new IssueDao(db);
        titleDao = new TitleDao(db);
        userDao = new UserDao(db);
    }

    public IIssueDao getIssueDao() {
        return issueDao;
    }

    public ITitleDao getTitleDao() {
        return titleDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }
}
