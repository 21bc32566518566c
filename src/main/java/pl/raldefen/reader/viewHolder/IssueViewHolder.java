/*
 * Binds one issue to a list cell: its name, number and formatted price, and whether the cell is
 * dimmed or removed when the issue is hidden. loadData resets the cover to a loading state, which
 * the parent's reloadCover later replaces. preparePopupMenu builds a per-cell menu that toggles
 * the hidden flag or deletes the downloaded files, saving each change through the DAO. The issue
 * list and RecyclerView are shared with the adapter, so removing a hidden issue here changes what
 * the adapter shows.
 */
package pl.raldefen.reader.viewHolder;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

public class IssueViewHolder extends CoverViewHolder {

    public TextView downloadedTextView;
    /**
     * Menu item ids that tell the two popup actions apart in the click listener.
     */
    private static final int ISSUE_VISIBILITY_ID = 1;
    private static final int REMOVE_ISSUE_ID = 2;
    private View view;
    private TextView numberTextView;
    private TextView priceTextView;
    private ImageButton popupMenuButton;
    private Issue issue = null;
    private IIssueDao issueDao;
    /**
     * This is the list the adapter displays, and setVisibility removes hidden issues from it
     * directly.
     */
    private List<Issue> issueList;
    private RecyclerView recyclerView;

    private Context mContext;

    public IssueViewHolder(View itemView, IIssueDao issueDao, RecyclerView recyclerView, List<Issue> issueList, Context context) {
        super(itemView);
        this.mContext = context;
        this.issueDao = issueDao;
        this.recyclerView = recyclerView;
        this.issueList = issueList;
        initCover(itemView);
        initView(itemView);
    }

    private void initView(View itemView) {
        this.view = itemView;

        numberTextView = itemView.findViewById(R.id.number);
        popupMenuButton = itemView.findViewById(R.id.popupMenuButton);

        priceTextView = itemView.findViewById(R.id.price);
        downloadedTextView = itemView.findViewById(R.id.downloaded);
    }

    public void loadData(Issue issue) {
        this.issue = issue;

        name.setText(issue.getName());
        numberTextView.setText(issue.getNumber());

        // Falls back to the first subscription's price when no single-issue price is set; if both
        // are missing, the price line is hidden.
        Float oneNumberPrice = issue.getOneNumberPrice();
        if (oneNumberPrice == null && issue.getSubscriptions() != null && !issue.getSubscriptions().isEmpty()) {
            oneNumberPrice = issue.getSubscriptions().get(0).getPrice();
        }

        if (oneNumberPrice != null) {
            // Uses the default locale with exactly two decimals, so 12.5 becomes 12.50 in an
            // English locale, followed by a space and the currency string.
            NumberFormat numberFormatter = NumberFormat.getInstance();
            numberFormatter.setMaximumFractionDigits(2);
            numberFormatter.setMinimumFractionDigits(2);
            priceTextView.setText(String.format("%s %s",
                    numberFormatter.format(oneNumberPrice),
                    view.getResources().getString(R.string.actualCurrency)));
            priceTextView.setVisibility(View.VISIBLE);

        } else {
            priceTextView.setVisibility(View.GONE);
        }

        // Clears the previous issue's cover so a reused cell shows the spinner until reloadCover
        // supplies the new bitmap.
        cover.setImageBitmap(null);
        cover.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        setVisibility(view, issue);
    }

    /**
     * A null hidden flag counts as not hidden. Hidden issues are dimmed to 0.3 when the preference
     * allows, otherwise taken out of the shared list and the adapter is refreshed once the list is
     * no longer laying out.
     */
    private void setVisibility(View itemView, Issue issue) {
        if (issue.getHidden() != null && issue.getHidden()) {
            boolean isShowHidden = PrefUtils.getFromPrefs(itemView.getContext(), "PREFS_SHOW_HIDDEN", false);
            if (isShowHidden) {
                itemView.setAlpha(0.3f);
            } else {
                // Captured now so the posted removal targets this issue even if the holder is
                // bound to another one before the removal runs.
                Issue hiddenIssue = this.issue;
                recyclerView.post(() -> {
                    issueList.remove(hiddenIssue);
                    recyclerView.getAdapter().notifyDataSetChanged();
                });
            }
        } else {
            itemView.setAlpha(1.0f);
            itemView.setVisibility(View.VISIBLE);
        }
    }

    public void preparePopupMenu(Issue issue) {
        popupMenuButton.setVisibility(View.VISIBLE);
        // A new menu is built on every call, and the button's click listener is replaced so that
        // it shows this menu.
        PopupMenu popup = new PopupMenu(view.getContext(), popupMenuButton);
        popup.getMenu().add(Menu.NONE, ISSUE_VISIBILITY_ID, Menu.NONE, getItemTitle(issue));

        // The remove option is only offered once the issue is fully downloaded
        Observable.just(this.issue).map(i -> (i != null) && FileTools.isIssueDownloadedComplete(this.issue, mContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isDownloaded -> {
                    // Runs on the main thread after the background file check, so the remove item
                    // may be added after the menu was built.
                    if (isDownloaded) {
                        popup.getMenu().add(Menu.NONE, REMOVE_ISSUE_ID, Menu.NONE, view.getContext().getString(R.string.popupMenu_remove));
                    }
                });

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case ISSUE_VISIBILITY_ID: {
                    // A null flag counts as not hidden, so the first toggle sets it to true.
                    issue.setHidden(issue.getHidden() == null || !issue.getHidden());
                    setVisibility(view, issue);

                    // Saved after the view update, and the menu title is then refreshed so it
                    // offers the opposite action next time.
                    issueDao.updateIssue(issue);

                    popup.getMenu().getItem(0).setTitle(getItemTitle(issue));
                    popup.dismiss();
                }
                break;
                case REMOVE_ISSUE_ID: {
                    try {
                        // The newspapers directory string has the issue's directory appended
                        // directly, with no separator added here.
                        String issuePath = ApplicationUtils.getNewspapersPath(view.getContext())
                                + issue.getDirectoryPath();
                        FileUtils.deleteDirectory(new File(issuePath));
                        issue.setRead(false);
                        issue.setDownloaded(false);
                        issueDao.updateIssue(issue);
                        // Removing the item stops this menu from deleting the same directory a
                        // second time.
                        popup.getMenu().removeItem(REMOVE_ISSUE_ID);
                        popup.dismiss();
                        downloadedTextView.setVisibility(View.GONE);
                        Toast.makeText(view.getContext(), R.string.file_removed, Toast.LENGTH_LONG).show();
                    } catch (IOException ex) {
                        Timber.e(ex, "Can't delete directory %s", issue.getDirectoryPath());
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                break;
            }
            return true;
        });


        popupMenuButton.setOnClickListener(view -> popup.show());
    }

    private String getItemTitle(Issue issue) {
        // Shows the "show" title for a hidden issue and the "hide" title otherwise, with null
        // counting as not hidden.
        return view.getContext().getString((issue.getHidden() != null && issue.getHidden())
                ? R.string.popupMenu_show : R.string.popupMenu_hide);
    }

}
