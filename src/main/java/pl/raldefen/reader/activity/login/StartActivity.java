/*
 * Shared base for the login-flow activities: it holds the push-notification extras in pushContent,
 * and successLogin decides where the user lands after logging in. successLogin runs a
 * GetMyLibraryTitlesCount task and stores the count in CoverCache. It then either routes the push
 * bundle to a category, title or issue screen or opens TitleActivity, and finishes. pushContent is
 * only read here, so a subclass must set it before successLogin runs for routing to happen.
 */
package pl.raldefen.reader.activity.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.task.GetMyLibraryTitlesCount;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.ViewUtils;

import timber.log.Timber;

public abstract class StartActivity extends AppCompatActivity {
    public static final String PARENT_ACTIVITY = "parent_activity";
    /**
     * Used by subclasses as the intent extra key under which the error message is passed to
     * LoginActivity.
     */
    protected static final String BAD_CREDENTIALS = "Bad credentials";
    /**
     * Extras from the launch intent; null means no push routing, and TitleActivity is opened.
     */
    protected Bundle pushContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Check if is push content and by default it goes to
     * proper activity
     */
    public void successLogin() {
        Timber.d("successLogin");

        // The count task runs in the background and navigation goes on when it ends. If it fails,
        // the previous count is kept and navigation still goes on.
        new GetMyLibraryTitlesCount(this) {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    return super.doInBackground(params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // Falls back to the count already cached, so onPostExecute writes the old
                    // value back unchanged.
                    return CoverCache.countOfBoughtTitles;
                }
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                CoverCache.countOfBoughtTitles = count;
                Timber.d("on first site on my titles we have " + CoverCache.countOfBoughtTitles + " title(s)");

                // Routing is decided only after the count is stored, so the next screen sees the
                // updated CoverCache value.
                if (isFromFirebase()) {
                    handlePush(pushContent);
                } else {
                    startActivity(new Intent(StartActivity.this, TitleActivity.class));
                }
                // The activity finishes in both branches, so back does not return to it.
                finish();
            }
        }.execute();
    }

    private boolean isFromFirebase() {
        // A bundle whose single key is "profile" is not treated as a push: {profile} gives false,
        // while {profile, id_title} gives true.
        return pushContent != null &&
            !(pushContent.keySet().size() == 1 && pushContent.containsKey("profile"));
    }

    /**
     * hide keyboard
     */
    protected void hideKeyboard() {
        ViewUtils.hideSoftKeyboard(this);
    }

    /**
     * Handle push message depending on kind of push Category, Title, Issue
     */
    private void handlePush(Bundle extras) {
        Intent intent;
        // Category is checked first, then title, then issue, so a bundle holding both id_category
        // and id_title opens the category; a bundle with none of the three opens TitleActivity.
        if (haveCategory(extras)) {
            intent = prepareCategoryIntent(extras);
        } else if (haveTitle(extras)) {
            intent = prepareTitleIntent(extras);
        } else if (haveIssue(extras)) {
            intent = prepareIssueIntent(extras);
        } else {
            intent = new Intent(this, TitleActivity.class);
        }
        startActivity(intent);
    }

    private Intent prepareTitleIntent(Bundle extras) {
        Intent intent = new Intent(this, IssueCatalogueActivity.class);
        // The id must be stored as a String of digits: the cast fails for other types, and
        // Long.valueOf throws NumberFormatException for non-numeric text.
        intent.putExtra("title_id", Long.valueOf((String) extras.get("id_title")));
        intent.putExtra("fromNotification", true);
        return intent;
    }

    private Intent prepareIssueIntent(Bundle extras) {
        Intent intent = new Intent(this, IssueDetailsActivity.class);
        intent.putExtra("issue_id_tag", Long.valueOf((String) extras.get("id_issue")));
        return intent;
    }

    private Intent prepareCategoryIntent(Bundle extras) {
        Intent intent = new Intent(this, TitleActivity.class);
        intent.putExtra("CATEGORY_ID", Long.valueOf((String) extras.get("id_category")));
        // NEW_TASK together with CLEAR_TASK clears the existing task, so TitleActivity starts as
        // its new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }


    /**
     * decide if have a title
     */
    private boolean haveTitle(Bundle extras) {
        return extras.get("id_title") != null;
    }

    /**
     * decide if have a category
     */
    private boolean haveCategory(Bundle extras) {
        return extras.get("id_category") != null;
    }

    /**
     * decide if have a issue
     */
    private boolean haveIssue(Bundle extras) {
        return extras.get("id_issue") != null;
    }

    /**
     * Each login activity decides how a failed-login message is shown or handled.
     */
    public abstract void showBadCredentialsError(String message);
}
