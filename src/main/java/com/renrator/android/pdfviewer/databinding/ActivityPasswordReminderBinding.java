/*
 * Gives typed access to the views of the activity_password_reminder layout, built by inflating it
 * or by binding an existing root. bind uses the root itself as containerReminder, checks six
 * required children in order and stops at the first absent one with a NullPointerException naming
 * it. The linearLayout child is looked up unchecked and may be stored as null.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class ActivityPasswordReminderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root view, taken by casting rootView, so it is never looked up and never
   * reported missing.
   */
  @NonNull
  public final RelativeLayout containerReminder;

  @NonNull
  public final EditText emailEditText;

  @NonNull
  public final ImageView intensoLogo;

  /**
   * Nullable because bind stores the unchecked linearLayout lookup result as is; callers must test
   * it before use.
   */
  @Nullable
  public final LinearLayout linearLayout;

  @NonNull
  public final FrameLayout loaderFrameLayout;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final Button remindMePassword;

  @NonNull
  public final TextView remindMePasswordInfo;

  /**
   * Private; only bind calls it, after every required view has been found.
   */
  private ActivityPasswordReminderBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout containerReminder, @NonNull EditText emailEditText,
      @NonNull ImageView intensoLogo, @Nullable LinearLayout linearLayout,
      @NonNull FrameLayout loaderFrameLayout, @NonNull ImageView logoImageView,
      @NonNull Button remindMePassword, @NonNull TextView remindMePasswordInfo) {
    this.rootView = rootView;
    this.containerReminder = containerReminder;
    this.emailEditText = emailEditText;
    this.intensoLogo = intensoLogo;
    this.linearLayout = linearLayout;
    this.loaderFrameLayout = loaderFrameLayout;
    this.logoImageView = logoImageView;
    this.remindMePassword = remindMePassword;
    this.remindMePasswordInfo = remindMePasswordInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasswordReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so no parent-derived layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPasswordReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root its layout params; addView below
    // runs only on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_password_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasswordReminderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No id is set before this cast because it cannot break; a root that is not a RelativeLayout
      // throws ClassCastException instead.
      RelativeLayout containerReminder = (RelativeLayout) rootView;

      id = R.id.emailEditText;
      EditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.intenso_logo;
      ImageView intensoLogo = ViewBindings.findChildViewById(rootView, id);
      if (intensoLogo == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, R.id.linearLayout);

      // id still holds intenso_logo's ID from before the optional lookup; it is overwritten here
      // before the next check can break.
      id = R.id.loaderFrameLayout;
      FrameLayout loaderFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (loaderFrameLayout == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.remindMePassword;
      Button remindMePassword = ViewBindings.findChildViewById(rootView, id);
      if (remindMePassword == null) {
        break missingId;
      }

      id = R.id.remindMePasswordInfo;
      TextView remindMePasswordInfo = ViewBindings.findChildViewById(rootView, id);
      if (remindMePasswordInfo == null) {
        break missingId;
      }

      // The root is cast again for the private field, so getRoot and containerReminder return the
      // same object.
      return new ActivityPasswordReminderBinding((RelativeLayout) rootView, containerReminder,
          emailEditText, intensoLogo, linearLayout, loaderFrameLayout, logoImageView,
          remindMePassword, remindMePasswordInfo);
    }
    // getResourceName gives package:type/entry form; a missing email field yields a message ending
    // in id/emailEditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
