/*
 * Binds the buy page item layout: a cover image, a continue-reading button, a back control and a
 * share image, plus optional layout helpers. Unlike bindings with a typed root, the root is kept
 * as a plain View and never cast, so bind accepts whatever root the layout inflates to. Four views
 * are required and checked in order; guideline, linearLayout2 and shareLayout are looked up
 * without checks and may be null, so callers must test them before use.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class BuyPageItemBinding implements ViewBinding {
  /**
   * Typed as View, so getRoot gives no layout-specific methods and no cast can fail during
   * binding.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView buyPageItemBackBtn;

  @NonNull
  public final Button continueReadingButton;

  @NonNull
  public final ImageView coverImage;

  /**
   * Null when the inflated layout has no view with this id; linearLayout2 and shareLayout follow
   * the same rule.
   */
  @Nullable
  public final Guideline guideline;

  @Nullable
  public final LinearLayout linearLayout2;

  @NonNull
  public final ImageView shareButton;

  @Nullable
  public final LinearLayout shareLayout;

  private BuyPageItemBinding(@NonNull View rootView, @NonNull TextView buyPageItemBackBtn,
      @NonNull Button continueReadingButton, @NonNull ImageView coverImage,
      @Nullable Guideline guideline, @Nullable LinearLayout linearLayout2,
      @NonNull ImageView shareButton, @Nullable LinearLayout shareLayout) {
    this.rootView = rootView;
    this.buyPageItemBackBtn = buyPageItemBackBtn;
    this.continueReadingButton = continueReadingButton;
    this.coverImage = coverImage;
    this.guideline = guideline;
    this.linearLayout2 = linearLayout2;
    this.shareButton = shareButton;
    this.shareLayout = shareLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyPageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyPageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; the root is added to it below only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.buy_page_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyPageItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // The back control is checked first, then the continue button, the cover and the share
      // image, so that order decides which id is reported when several are missing.
      id = R.id.buy_page_item_back_btn;
      TextView buyPageItemBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (buyPageItemBackBtn == null) {
        break missingId;
      }

      id = R.id.continueReadingButton;
      Button continueReadingButton = ViewBindings.findChildViewById(rootView, id);
      if (continueReadingButton == null) {
        break missingId;
      }

      id = R.id.coverImage;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      // Optional lookups skip the id assignment and the break, so their absence never raises the
      // missing-view exception.
      Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.guideline);

      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, R.id.linearLayout2);

      id = R.id.shareButton;
      ImageView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      LinearLayout shareLayout = ViewBindings.findChildViewById(rootView, R.id.shareLayout);

      // rootView is passed uncast, matching the View-typed root field.
      return new BuyPageItemBinding(rootView, buyPageItemBackBtn, continueReadingButton, coverImage,
          guideline, linearLayout2, shareButton, shareLayout);
    }
    // id holds the last required id assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
