/*
 * Wraps a parsed root of inline issue and subscription elements. It gives callers an issue list
 * that is never null and can order the subscriptions by price.
 */
package pl.raldefen.reader.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Issues {

    @ElementList(inline = true, name = "i", required = false)
    private List<Issue> issues;

    @ElementList(inline = true, name = "subscription", required = false)
    private List<Subscription> subscriptions;

    public Issues() {
    }

    public Issues(List<Issue> issues) {
        this.issues = issues;
    }

    /**
     * When nothing was parsed, each call returns a new empty list that is not stored, so items
     * added to it are not kept.
     */
    public List<Issue> getIssues() {
        if(issues == null){
            return new ArrayList<Issue>();
        }
        return issues;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * Sorts in place with Subscription.compareTo, cheapest first.
     */
    public void sortSubscriptions() {
        Collections.sort(this.subscriptions);
    }
}
