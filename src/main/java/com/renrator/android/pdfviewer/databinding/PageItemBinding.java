package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.view.ReaderView;

/**
 * Holds the views of page_item: the page view, hidden until a document arrives, and the progress
 * bar shown until then. Both are required.
 */
public final class PageItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ReaderView readerView;

  private PageItemBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull ReaderView readerView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.readerView = readerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params unless attachToParent is true.
    View root = inflater.inflate(R.layout.page_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Required views are checked in this order: progressBar, readerView. The first one missing is
   * named in the exception.
   */
  @NonNull
  public static PageItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.readerView;
      ReaderView readerView = ViewBindings.findChildViewById(rootView, id);
      if (readerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout.
      return new PageItemBinding((FrameLayout) rootView, progressBar, readerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
