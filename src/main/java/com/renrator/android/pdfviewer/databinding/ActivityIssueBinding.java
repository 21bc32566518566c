/*
 * Gives typed access to the views of the activity_issue layout. Either inflate method builds the
 * view tree and passes its root to bind, which looks up three required children by ID and only
 * then calls the private constructor. A missing child makes bind throw rather than return a partly
 * filled binding, so every public field is non-null once an instance exists.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.view.SwipyRefreshLayoutSpec;

public final class ActivityIssueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout progressBarIssue;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipyRefreshLayoutSpec searchActivitySwipeRefreshLayout;

  /**
   * Private, so bind is the only way to obtain an instance; the views are stored exactly as bind
   * found them.
   */
  private ActivityIssueBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout progressBarIssue, @NonNull RecyclerView recyclerView,
      @NonNull SwipyRefreshLayoutSpec searchActivitySwipeRefreshLayout) {
    this.rootView = rootView;
    this.progressBarIssue = progressBarIssue;
    this.recyclerView = recyclerView;
    this.searchActivitySwipeRefreshLayout = searchActivitySwipeRefreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params for the root, while false leaves
    // attaching to the explicit addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIssueBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before searching, so a break out of this block leaves id
    // naming the first absent view in the order checked here.
    missingId: {
      id = R.id.progress_bar_issue;
      FrameLayout progressBarIssue = ViewBindings.findChildViewById(rootView, id);
      if (progressBarIssue == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.search_activity_swipe_refresh_layout;
      SwipyRefreshLayoutSpec searchActivitySwipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchActivitySwipeRefreshLayout == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityIssueBinding((LinearLayout) rootView, progressBarIssue, recyclerView,
          searchActivitySwipeRefreshLayout);
    }
    // getResourceName turns the numeric ID into package:type/entry form, so a missing recycler
    // view gives a message ending in id/recycler_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
