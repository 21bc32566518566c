package pl.raldefen.reader.database.issue;

import java.util.List;

import pl.raldefen.reader.model.Issue;

/**
 * Issues of the users' libraries, one row per issue and user, with the local reading state
 * (read, downloaded, last page, hidden).
 */
public interface IIssueDao {

    /**
     * @return the stored row, or null when the user has none for this issue
     */
    Issue getIssueByIdAndUserId(Long issueId, Long userId);

    /**
     * Note the order: the user id comes first.
     */
    List<Issue> getIssuesByTitleIdAndUserId(Long userId, Long titleId);

    /**
     * @return the stored row, or null when there is none
     */
    Issue getIssueByIdIssueIdTitleIdUser(Long issueId, Long titleId, Long userId);

    /**
     * True when any user has this issue stored.
     */
    boolean issueExists(Long issueId);

    /**
     * Issues the user has opened that are not fully downloaded yet.
     */
    List<Issue> getReadNotDownloadedIssuesByUserId(Long userId);

    /**
     * Stores the issue as a new row and sets its local id.
     */
    void insertIssue(Issue issue);

    /**
     * An issue loaded from the database (local id set) is written back whole. A server copy
     * (no local id) updates the server data it carries in the rows of that issue, for its user
     * only when its user id is set; the local reading state of those rows is kept.
     */
    void updateIssue(Issue issue);
}
