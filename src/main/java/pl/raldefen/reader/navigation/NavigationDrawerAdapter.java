/*
 * Feeds the navigation drawer's expandable list. Each group header is a name from groupList, and
 * its children are the categories at the same index in childList. The adapter keeps one selected
 * group and child position. Views are redrawn with that selection highlighted, and drawing a
 * highlighted row tells the owning fragment to clear its own highlighted entries. Every view is
 * inflated anew, and list items are read straight from the two lists, not through getGroup or
 * getChild.
 */
package pl.raldefen.reader.navigation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrator.android.pdfviewer.R;

import java.util.ArrayList;

import pl.raldefen.reader.model.Category;

/**
 * Custom navigation drawer adapter
 */
public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

    private NavigationDrawerFragment navigationDrawerFragment;

    public ArrayList<String> groupList;
    public ArrayList<ArrayList<Category>> childList;
    public Activity activity;

    /**
     * -1 matches no position, so nothing is highlighted until selectPosition is called.
     */
    private int currentSelectedGroupPosition = -1;
    private int currentSelectedChildPosition = -1;

    public NavigationDrawerAdapter(ArrayList<String> groupList, ArrayList<ArrayList<Category>> childList, NavigationDrawerFragment navigationDrawerFragment) {
        this.groupList = groupList;
        this.childList = childList;
        this.navigationDrawerFragment = navigationDrawerFragment;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // childList must have one entry for each group, even if empty. A missing entry makes this
        // get throw for that group index.
        return childList.get(groupPosition).size();
    }

    /**
     * Returns null, so callers of getGroup and getChild get no item. The views below take their
     * data from groupList and childList by position.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        String categoryName = groupList.get(groupPosition);

        TextView catNameTextView = view.findViewById(R.id.item_name);
        catNameTextView.setText(categoryName);

        ImageView indicator = view.findViewById(R.id.indicator);
        // INVISIBLE keeps the indicator's space, so childless headers stay aligned with the
        // others.
        if (getChildrenCount(groupPosition) == 0) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            indicator.setImageResource(isExpanded ? R.drawable.ic_expand_less_grey : R.drawable.ic_expand_more_grey);
        }

        // Looks up the same item_name view as catNameTextView.
        TextView textView = view.findViewById(R.id.item_name);

        // Only the group index is compared here. Selecting child (2, 3) also highlights the header
        // of group 2.
        highlightItem(textView, currentSelectedGroupPosition == groupPosition);

        // The last header loses its separator and uses a lighter font. With 5 groups, that is
        // position 4.
        if (getGroupCount() - 1 == groupPosition) {
            view.findViewById(R.id.menuItemParentSeparator).setVisibility(View.GONE);
            textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        } else {
            view.findViewById(R.id.menuItemParentSeparator).setVisibility(View.VISIBLE);
            textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ArrayList<Category> childrenOfGroup = childList.get(groupPosition);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_menu_item, parent, false);
        TextView textView = view.findViewById(R.id.item_name);
        String categoryName = childrenOfGroup.get(childPosition).getText();
        textView.setText(categoryName);
        // Both indices must match. A selection of (2, -1) highlights the group 2 header but none
        // of its children.
        highlightItem(textView, currentSelectedGroupPosition == groupPosition && currentSelectedChildPosition == childPosition);
        return view;
    }

    /**
     * notifyDataSetChanged makes the list redraw, which runs getGroupView and getChildView again
     * with the new positions.
     */
    public void selectPosition(int groupPosition, int childPosition) {
        currentSelectedGroupPosition = groupPosition;
        currentSelectedChildPosition = childPosition;
        notifyDataSetChanged();
    }

    /**
     * Highlight selected position in category list
     */
    private void highlightItem(TextView textView, boolean isSelected) {
        // Runs on every redraw of a selected row, not only when the selection changes. The
        // fragment's other entries are cleared again each time.
        if (isSelected) {
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.primaryColor));
//        Deselect group
            navigationDrawerFragment.unHighlightMyTitles();
            navigationDrawerFragment.unHighlightRecommended();
        } else {
            textView.setTextColor(Color.DKGRAY);
        }
    }
}
