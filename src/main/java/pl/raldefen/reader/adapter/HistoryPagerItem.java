/*
 * Ties one history tab number to the HistoryContentFragment it creates, and forwards title lists
 * to that fragment with the tab number attached. createFragment must run first because it sets
 * both fields. Calling prepareTitles or appendTitles before it dereferences a null fragment and
 * unboxes a null tab number.
 */
package pl.raldefen.reader.adapter;

import java.util.List;

import pl.raldefen.reader.fragment.HistoryContentFragment;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.model.Title;

public class HistoryPagerItem {
    private HistoryContentFragment historyContentFragment;

    private Integer tabNumber;

    public HistoryContentFragment createFragment(int tabNumber, HistoryFragment historyFragment) {
        this.tabNumber = tabNumber;
        historyContentFragment = new HistoryContentFragment();
        historyContentFragment.setHistoryFragment(historyFragment);
        return historyContentFragment;
    }

    public void prepareTitles(List<Title> titles) {
        // The titles are forwarded even when null or empty.
        historyContentFragment.prepareTitles(titles, tabNumber, false, true);
        // Only in the null or empty case is the empty view also requested.
        if (titles == null || titles.size() == 0) {
            historyContentFragment.showEmptyView(titles);
        }
    }

    public void appendTitles(List<Title> titles, int sortOption) {
        // sortOption is passed through unchanged.
        historyContentFragment.appendTitles(titles, tabNumber, sortOption);
    }
}
