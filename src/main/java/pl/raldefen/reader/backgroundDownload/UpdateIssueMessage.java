/*
 * Carries one Issue over EventBus after the download service marks that issue downloaded.
 */
package pl.raldefen.reader.backgroundDownload;

import pl.raldefen.reader.model.Issue;

public class UpdateIssueMessage {

    private Issue mIssue;

    public UpdateIssueMessage(Issue issue) {
        this.mIssue = issue;
    }

    public Issue getIssue() {
        return mIssue;
    }

}
