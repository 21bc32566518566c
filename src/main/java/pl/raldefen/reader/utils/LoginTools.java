package pl.raldefen.reader.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import pl.raldefen.reader.database.user.UserDao;
import pl.raldefen.reader.model.Login;
import pl.raldefen.reader.model.User;
import pl.raldefen.reader.task.LoginTask;

import timber.log.Timber;

/**
 * Keeps the result of a login: the login preferences (read by the automatic and background
 * re-logins) and the account row in the local database (read by the offline login and the
 * payment form).
 */
public class LoginTools {

    /**
     * The login (and password) LoginActivity sends for "work as guest".
     */
    private static final String GUEST_LOGIN = "11e7e2b5c2df55621e990a0fe167b7de";

    /**
     * Offline login against the account stored at an earlier successful login. A social media
     * account (no password) matches by name when it was stored without a password.
     *
     * @return a Login with status "OK" and the stored account data, or null when no stored account
     * matches
     */
    public static Login loginFromDatabase(Context context, String username, String password) {
        User user = DbTools.getUserDao(context).getUserByLogin(username);
        if (user == null) {
            Timber.d("No stored account for %s", username);
            return null;
        }
        String passwordHash = password != null ? hashPassword(username, password) : null;
        if (!Objects.equals(passwordHash, user.getPassword())) {
            Timber.d("Stored account of %s does not match", username);
            return null;
        }
        return new Login(LoginTask.LOGIN_OK, user.getId(), user.getLogin(), user.getEmail());
    }

    /**
     * Stores the login data for the next start and for re-logins, only after a successful login.
     * A server login keeps the user name and the encrypted password, a social media login its id,
     * name and e-mail.
     */
    public static void saveLoginResult(Context context, Login login, String loginType, boolean rememberMe,
                                       String username, String password, String id) {
        if (login == null || !LoginTask.LOGIN_OK.equals(login.getStatus())) {
            return;
        }
        boolean serverLogin = LoginTask.SERVER_LOGIN.equals(loginType);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_LOGIN_TYPE, loginType);
        PrefUtils.saveBooleanToPrefs(context, PrefUtils.PREFS_LOGIN_REMEMBERME_KEY, rememberMe);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_LOGIN_USERNAME_KEY, serverLogin ? username : null);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_LOGIN_PASSWORD_KEY,
                password != null ? MyJNCryptor.encrypt(password) : null);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_SOCIAL_MEDIA_ID, id);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_SOCIAL_MEDIA_NAME, serverLogin ? null : username);
        PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_SOCIAL_MEDIA_EMAIL, login.getEmail());
        PrefUtils.saveLongToPrefs(context, PrefUtils.PREFS_LOGIN_ID_KEY, login.getId() != null ? login.getId() : 0L);
        // The login screen offers the last user name typed there; the guest never typed one.
        if (serverLogin && !GUEST_LOGIN.equals(username)) {
            PrefUtils.saveStringToPrefs(context, PrefUtils.PREFS_LAST_LOGIN_USERNAME_KEY, username);
        }
    }

    /**
     * Creates or refreshes the stored account of the logged user (the id from the login reply).
     * The billing data of an existing account is kept. The password is stored only as a hash.
     */
    public static void updateDb(Context context, Login login, String username, String loginType,
                                String password, String id, String email) {
        UserDao userDao = DbTools.getUserDao(context);
        User user = userDao.getUserById(login.getId());
        boolean newUser = user == null;
        if (newUser) {
            user = new User();
            user.setId(login.getId());
        }
        user.setLogin(username);
        user.setPassword(password != null ? hashPassword(username, password) : null);
        user.setEmail(login.getEmail() != null ? login.getEmail() : email);
        user.setLoginType(loginType);
        user.setSocialId(id);
        if (newUser) {
            userDao.insertUser(user);
        } else {
            userDao.updateUser(user);
        }
        Timber.d("Stored account %s of %s", login.getId(), username);
    }

    public static boolean loggedAsAGuest(Context context) {
        return GUEST_LOGIN.equals(PrefUtils.getFromPrefs(context, PrefUtils.PREFS_LOGIN_USERNAME_KEY, ""));
    }

    /**
     * SHA-256 of the login and password, as hex.
     */
    private static String hashPassword(String username, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
