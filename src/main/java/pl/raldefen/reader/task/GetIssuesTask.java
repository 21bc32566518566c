/*
 * Base for tasks that load a page of issues for one title into IssueActivity. parseXml turns the
 * reply into Issues and sorts its subscriptions. prepareIssues shows the first page, or the empty
 * state when nothing came back. completeIssues gives each issue the reply's subscriptions and the
 * hidden flag stored for the logged-in user. Subclasses supply the request itself, and titleId is
 * kept for them.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.activity.issueCatalogue.IssueActivity;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Issues;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;

import timber.log.Timber;

public abstract class GetIssuesTask<Params, Progress, Result> extends GenericTask<Params, Progress, Issues> implements CloneableTask {

    protected IssueActivity activity;

    protected Long titleId;

    GetIssuesTask(IssueActivity activity, Long titleId) {
        super(activity);
        this.activity = activity;
        this.titleId = titleId;
    }

    @Override
    protected Issues parseXml(String content) {
        try {
            Persister serializer = new Persister();
            Issues issues = serializer.read(Issues.class, content);
            // Sorting is skipped when the reply has no subscriptions, so such a reply still
            // parses.
            if (issues.getSubscriptions() != null) {
                issues.sortSubscriptions();
            }
            return issues;
        } catch (Exception ex) {
            Timber.e(ex, "Problem with parsing history issue response content");
        }
        return null;
    }

    void prepareIssues(Issues result) {
        // An empty or failed result shows the no-issues message but does not return, so the
        // activity also receives an empty list.
        if (result == null || result.getIssues() == null || result.getIssues().size() == 0)
            ((IssueActivity) getActivity()).informThereIsNoIssues();
        List<Issue> issues = new ArrayList<>();
        if (result != null && result.getIssues() != null) {
            issues = completeIssues(result);
        }
        activity.prepareIssues(issues, false);
    }

    /**
     * Gives the issues of one page the response-level subscriptions and the hidden flag stored for
     * the logged-in user. Used for the first page and for every page appended after it.
     */
    List<Issue> completeIssues(Issues result) {
        List<Issue> issues = result.getIssues();
        addSubscriptionsToIssues(result, issues);
        IIssueDao issueDao = DbTools.getIssueDao(getContext());
        Long loggedUserId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
        for (Issue issue : issues) {
            // Issues with no stored row for this user keep the hidden value from the reply; stored
            // ones take the saved value, so the local hide choice overrides the server.
            Issue issueByIdAndUserId = issueDao.getIssueByIdAndUserId(issue.getIssueId(), loggedUserId);
            if (issueByIdAndUserId != null)
                issue.setHidden(issueByIdAndUserId.getHidden());
        }
        return issues;
    }

    private void addSubscriptionsToIssues(Issues result, List<Issue> issues) {
        // Every issue gets a list if it has none, then all response-level subscriptions are
        // appended to it, so each issue ends up carrying the same shared subscriptions after its
        // own.
        for (Issue issue : issues) {
            if (issue.getSubscriptions() == null)
                issue.setSubscriptions(new ArrayList<>());
            if (result.getSubscriptions() != null)
                issue.getSubscriptions().addAll(result.getSubscriptions());
        }
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<>();
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }
}
