/*
 * Gives typed access to the views of the activity_login layout, built by inflating the layout or
 * by binding an existing root. bind takes the root itself as the container, then looks up twelve
 * required children by ID in a fixed order; the first absent one aborts with a
 * NullPointerException naming it. Only after all lookups succeed does the private constructor
 * store the references, so every public field is non-null on a returned instance.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root view: bind fills it by casting rootView rather than by a child lookup,
   * so it can never be reported missing.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final Button facebookLoginButton;

  @NonNull
  public final Button googleLoginButton;

  @NonNull
  public final ImageView loginBlurImageView;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final FrameLayout loginLoaderFrameLayout;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final TextView newAccountTextView;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final TextView passwordReminderTextView;

  @NonNull
  public final EditText userEditText;

  @NonNull
  public final TextureView videoTextureView;

  @NonNull
  public final TextView workAsGuestTextView;

  /**
   * Private; bind is the only caller and passes the root twice, once as rootView and once as
   * container.
   */
  private ActivityLoginBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull Button facebookLoginButton,
      @NonNull Button googleLoginButton, @NonNull ImageView loginBlurImageView,
      @NonNull Button loginButton, @NonNull FrameLayout loginLoaderFrameLayout,
      @NonNull ImageView logoImageView, @NonNull TextView newAccountTextView,
      @NonNull EditText passwordEditText, @NonNull TextView passwordReminderTextView,
      @NonNull EditText userEditText, @NonNull TextureView videoTextureView,
      @NonNull TextView workAsGuestTextView) {
    this.rootView = rootView;
    this.container = container;
    this.facebookLoginButton = facebookLoginButton;
    this.googleLoginButton = googleLoginButton;
    this.loginBlurImageView = loginBlurImageView;
    this.loginButton = loginButton;
    this.loginLoaderFrameLayout = loginLoaderFrameLayout;
    this.logoImageView = logoImageView;
    this.newAccountTextView = newAccountTextView;
    this.passwordEditText = passwordEditText;
    this.passwordReminderTextView = passwordReminderTextView;
    this.userEditText = userEditText;
    this.videoTextureView = videoTextureView;
    this.workAsGuestTextView = workAsGuestTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root gets no parent-derived layout params and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching happens below when requested,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a RelativeLayout root whose descendants carry all twelve IDs checked below; the first
   * absent one, in this order, aborts binding.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // No id is assigned before the container cast because that step cannot break; a wrong root
    // type throws ClassCastException instead of the missing-view error.
    missingId: {
      RelativeLayout container = (RelativeLayout) rootView;

      // From here each step records its ID in id before searching, so a break leaves id pointing
      // at the view that was not found.
      id = R.id.facebookLoginButton;
      Button facebookLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (facebookLoginButton == null) {
        break missingId;
      }

      id = R.id.googleLoginButton;
      Button googleLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginButton == null) {
        break missingId;
      }

      id = R.id.loginBlurImageView;
      ImageView loginBlurImageView = ViewBindings.findChildViewById(rootView, id);
      if (loginBlurImageView == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginLoaderFrameLayout;
      FrameLayout loginLoaderFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLoaderFrameLayout == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.newAccountTextView;
      TextView newAccountTextView = ViewBindings.findChildViewById(rootView, id);
      if (newAccountTextView == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.passwordReminderTextView;
      TextView passwordReminderTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordReminderTextView == null) {
        break missingId;
      }

      id = R.id.userEditText;
      EditText userEditText = ViewBindings.findChildViewById(rootView, id);
      if (userEditText == null) {
        break missingId;
      }

      // TextureView comes from android.view rather than android.widget, but it is looked up and
      // checked exactly like the other children.
      id = R.id.videoTextureView;
      TextureView videoTextureView = ViewBindings.findChildViewById(rootView, id);
      if (videoTextureView == null) {
        break missingId;
      }

      id = R.id.workAsGuestTextView;
      TextView workAsGuestTextView = ViewBindings.findChildViewById(rootView, id);
      if (workAsGuestTextView == null) {
        break missingId;
      }

      // rootView is cast again for the private root field, so getRoot and container return the
      // same RelativeLayout.
      return new ActivityLoginBinding((RelativeLayout) rootView, container, facebookLoginButton,
          googleLoginButton, loginBlurImageView, loginButton, loginLoaderFrameLayout, logoImageView,
          newAccountTextView, passwordEditText, passwordReminderTextView, userEditText,
          videoTextureView, workAsGuestTextView);
    }
    // getResourceName renders the numeric ID as package:type/entry; if both userEditText and
    // workAsGuestTextView are absent, the message ends in id/userEditText because that check runs
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
