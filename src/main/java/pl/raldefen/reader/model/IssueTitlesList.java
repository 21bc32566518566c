/*
 * Holds the IssueTitle entries parsed from an issues root, one for each inline i element.
 */
package pl.raldefen.reader.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "issues", strict = false)
public class IssueTitlesList {

    @ElementList(inline = true, name = "i", required = false)
    public List<IssueTitle> issueTitleList;

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("[");
        sBuilder.append("\n");
        // When no i elements were parsed the list is null, and the output is just the two brackets
        // on separate lines.
        if(issueTitleList != null) {
            for (IssueTitle issueTitle : issueTitleList) {
                sBuilder.append("     ");
                sBuilder.append(issueTitle.toString());
                sBuilder.append("\n");
            }
        }
        sBuilder.append("]");
        return sBuilder.toString();
    }
}
