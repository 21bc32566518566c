/*
 * Gives typed access to the views of the activity_issue_details layout, built either by inflating
 * the layout or by binding an existing root view. bind checks eleven required children one by one
 * and stops at the first absent one with a NullPointerException naming it. frag_3 is looked up
 * without a check and may be stored as null. The private constructor only runs after every
 * required lookup succeeded.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityIssueDetailsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final TextView description;

  @NonNull
  public final FrameLayout frag1;

  @NonNull
  public final FrameLayout frag2;

  /**
   * The only nullable field: bind stores whatever the frag_3 lookup returned, so callers must
   * null-check it before use.
   */
  @Nullable
  public final FrameLayout frag3;

  @NonNull
  public final LinearLayout inThisNumber;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final FrameLayout loader;

  @NonNull
  public final TextView pageNumber;

  @NonNull
  public final TextView publisher;

  @NonNull
  public final Button read;

  @NonNull
  public final LinearLayout wrapper;

  /**
   * Private; bind passes frag3 through possibly null and every other view already checked
   * non-null.
   */
  private ActivityIssueDetailsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView cover,
      @NonNull TextView description, @NonNull FrameLayout frag1, @NonNull FrameLayout frag2,
      @Nullable FrameLayout frag3, @NonNull LinearLayout inThisNumber, @NonNull TextView issueDate,
      @NonNull FrameLayout loader, @NonNull TextView pageNumber, @NonNull TextView publisher,
      @NonNull Button read, @NonNull LinearLayout wrapper) {
    this.rootView = rootView;
    this.cover = cover;
    this.description = description;
    this.frag1 = frag1;
    this.frag2 = frag2;
    this.frag3 = frag3;
    this.inThisNumber = inThisNumber;
    this.issueDate = issueDate;
    this.loader = loader;
    this.pageNumber = pageNumber;
    this.publisher = publisher;
    this.read = read;
    this.wrapper = wrapper;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIssueDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root gets no parent-derived layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIssueDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root its layout params; the manual
    // addView below runs only on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_issue_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIssueDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order; if, say, both cover and read are absent, the break happens at
    // cover and the message names cover.
    missingId: {
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.frag_1;
      FrameLayout frag1 = ViewBindings.findChildViewById(rootView, id);
      if (frag1 == null) {
        break missingId;
      }

      id = R.id.frag_2;
      FrameLayout frag2 = ViewBindings.findChildViewById(rootView, id);
      if (frag2 == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      FrameLayout frag3 = ViewBindings.findChildViewById(rootView, R.id.frag_3);

      // The frag_3 lookup above passed its ID directly and left id unchanged, which is harmless
      // because this assignment overwrites it before any further check can break.
      id = R.id.in_this_number;
      LinearLayout inThisNumber = ViewBindings.findChildViewById(rootView, id);
      if (inThisNumber == null) {
        break missingId;
      }

      id = R.id.issueDate;
      TextView issueDate = ViewBindings.findChildViewById(rootView, id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.pageNumber;
      TextView pageNumber = ViewBindings.findChildViewById(rootView, id);
      if (pageNumber == null) {
        break missingId;
      }

      id = R.id.publisher;
      TextView publisher = ViewBindings.findChildViewById(rootView, id);
      if (publisher == null) {
        break missingId;
      }

      id = R.id.read;
      Button read = ViewBindings.findChildViewById(rootView, id);
      if (read == null) {
        break missingId;
      }

      id = R.id.wrapper;
      LinearLayout wrapper = ViewBindings.findChildViewById(rootView, id);
      if (wrapper == null) {
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new ActivityIssueDetailsBinding((RelativeLayout) rootView, cover, description, frag1,
          frag2, frag3, inThisNumber, issueDate, loader, pageNumber, publisher, read, wrapper);
    }
    // getResourceName turns the stored numeric ID into package:type/entry form, e.g. a missing
    // wrapper yields a message ending in id/wrapper.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
