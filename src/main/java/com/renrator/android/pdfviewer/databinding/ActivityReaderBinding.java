/*
 * Gives typed access to the views of the activity_reader layout, built by inflating it or by
 * binding an existing root. bind checks five required children in order, stopping at the first
 * absent one with a NullPointerException naming it, and takes the root itself as sampleMainLayout.
 * The private constructor runs only once all lookups succeeded, so no field of a returned binding
 * is null.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ConstraintLayout advertismentBottomBar;

  @NonNull
  public final ConstraintLayout advertismentContainer;

  @NonNull
  public final ImageView advertismentImageView;

  @NonNull
  public final TextView buttonSkip;

  @NonNull
  public final FrameLayout readerContentFragment;

  /**
   * Same object as the root view: bind casts rootView to fill it instead of looking up a child.
   */
  @NonNull
  public final RelativeLayout sampleMainLayout;

  /**
   * Private; bind is the only caller and passes the root both as rootView and as sampleMainLayout.
   */
  private ActivityReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull ConstraintLayout advertismentBottomBar,
      @NonNull ConstraintLayout advertismentContainer, @NonNull ImageView advertismentImageView,
      @NonNull TextView buttonSkip, @NonNull FrameLayout readerContentFragment,
      @NonNull RelativeLayout sampleMainLayout) {
    this.rootView = rootView;
    this.advertismentBottomBar = advertismentBottomBar;
    this.advertismentContainer = advertismentContainer;
    this.advertismentImageView = advertismentImageView;
    this.buttonSkip = buttonSkip;
    this.readerContentFragment = readerContentFragment;
    this.sampleMainLayout = sampleMainLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root receives no parent-derived layout params and is
    // not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done by the explicit addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires the five IDs below among the root's descendants; checks run in this order and the
   * first absent ID decides the message.
   */
  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Every step records its ID in id before searching, so a break leaves id naming the view
      // that was not found.
      id = R.id.advertisment_bottom_bar;
      ConstraintLayout advertismentBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (advertismentBottomBar == null) {
        break missingId;
      }

      id = R.id.advertisment_container;
      ConstraintLayout advertismentContainer = ViewBindings.findChildViewById(rootView, id);
      if (advertismentContainer == null) {
        break missingId;
      }

      id = R.id.advertismentImageView;
      ImageView advertismentImageView = ViewBindings.findChildViewById(rootView, id);
      if (advertismentImageView == null) {
        break missingId;
      }

      id = R.id.button_skip;
      TextView buttonSkip = ViewBindings.findChildViewById(rootView, id);
      if (buttonSkip == null) {
        break missingId;
      }

      id = R.id.reader_content_fragment;
      FrameLayout readerContentFragment = ViewBindings.findChildViewById(rootView, id);
      if (readerContentFragment == null) {
        break missingId;
      }

      // This cast runs only after all lookups succeed, so a missing child is reported before the
      // root type is checked; a root that is not a RelativeLayout then throws ClassCastException.
      RelativeLayout sampleMainLayout = (RelativeLayout) rootView;

      return new ActivityReaderBinding((RelativeLayout) rootView, advertismentBottomBar,
          advertismentContainer, advertismentImageView, buttonSkip, readerContentFragment,
          sampleMainLayout);
    }
    // getResourceName renders the ID as package:type/entry; if both button_skip and
    // reader_content_fragment are absent, the message ends in id/button_skip since that check
    // comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
