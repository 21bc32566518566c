package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.view.DeactivableViewPager;

/**
 * Holds the views of fragment_reader: the page pager, the thumbnail strip and the article list.
 * All of them are required.
 */
public final class FragmentReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView articlesRecyclerView;

  @NonNull
  public final DeactivableViewPager issuePageViewPager;

  @NonNull
  public final RecyclerView thumbsRecyclerView;

  private FragmentReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView articlesRecyclerView, @NonNull DeactivableViewPager issuePageViewPager,
      @NonNull RecyclerView thumbsRecyclerView) {
    this.rootView = rootView;
    this.articlesRecyclerView = articlesRecyclerView;
    this.issuePageViewPager = issuePageViewPager;
    this.thumbsRecyclerView = thumbsRecyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params unless attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Required views are checked in this order: articlesRecyclerView, issuePageViewPager,
   * thumbsRecyclerView. The first one missing is named in the exception.
   */
  @NonNull
  public static FragmentReaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.articlesRecyclerView;
      RecyclerView articlesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (articlesRecyclerView == null) {
        break missingId;
      }

      id = R.id.issuePageViewPager;
      DeactivableViewPager issuePageViewPager = ViewBindings.findChildViewById(rootView, id);
      if (issuePageViewPager == null) {
        break missingId;
      }

      id = R.id.thumbsRecyclerView;
      RecyclerView thumbsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (thumbsRecyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new FragmentReaderBinding((RelativeLayout) rootView, articlesRecyclerView,
          issuePageViewPager, thumbsRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
