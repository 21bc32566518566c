/*
 * Inflates or wraps the registration layout and exposes its views as typed final fields, so
 * callers avoid repeated id lookups. Both inflate overloads end in bind, which finds each child by
 * id, checks the required ones in a fixed order and hands them all to the private constructor. The
 * root itself doubles as the container field. The two label fields may be null and must be checked
 * by callers, while the others are non-null once bind returns.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityRegistrationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatCheckBox acceptRules;

  @NonNull
  public final TextView acceptRulesText;

  /**
   * Same object as rootView, typed as RelativeLayout by the cast in bind rather than found by a
   * lookup.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final EditText email;

  /**
   * May be null because bind looks it up without a required check; passwordLabel is handled the
   * same way.
   */
  @Nullable
  public final TextView emailLabel;

  @NonNull
  public final FrameLayout loader;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final EditText passwordEditText;

  @Nullable
  public final TextView passwordLabel;

  @NonNull
  public final Button register;

  @NonNull
  public final AppCompatCheckBox subscribeEkiosk;

  private ActivityRegistrationBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckBox acceptRules, @NonNull TextView acceptRulesText,
      @NonNull RelativeLayout container, @NonNull EditText email, @Nullable TextView emailLabel,
      @NonNull FrameLayout loader, @NonNull ImageView logoImageView,
      @NonNull EditText passwordEditText, @Nullable TextView passwordLabel, @NonNull Button register,
      @NonNull AppCompatCheckBox subscribeEkiosk) {
    this.rootView = rootView;
    this.acceptRules = acceptRules;
    this.acceptRulesText = acceptRulesText;
    this.container = container;
    this.email = email;
    this.emailLabel = emailLabel;
    this.loader = loader;
    this.logoImageView = logoImageView;
    this.passwordEditText = passwordEditText;
    this.passwordLabel = passwordLabel;
    this.register = register;
    this.subscribeEkiosk = subscribeEkiosk;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attach, so the root gets no layout params from a
   * parent.
   */
  @NonNull
  public static ActivityRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching is requested, so the addView below does the
    // attaching while the parent still supplies layout params; attachToParent true needs a
    // non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistrationBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // Checks run in this order, so when several required views are missing the first one here is
      // the one reported.
      id = R.id.acceptRules;
      AppCompatCheckBox acceptRules = ViewBindings.findChildViewById(rootView, id);
      if (acceptRules == null) {
        break missingId;
      }

      id = R.id.acceptRules_text;
      TextView acceptRulesText = ViewBindings.findChildViewById(rootView, id);
      if (acceptRulesText == null) {
        break missingId;
      }

      // The root is reused as container without a lookup; a root that is not a RelativeLayout
      // fails here with ClassCastException rather than the missing-view message.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.email;
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      // This optional lookup leaves id untouched and never breaks out, so a layout without the
      // label still binds with a null field.
      TextView emailLabel = ViewBindings.findChildViewById(rootView, R.id.email_label);

      id = R.id.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      TextView passwordLabel = ViewBindings.findChildViewById(rootView, R.id.password_label);

      id = R.id.register;
      Button register = ViewBindings.findChildViewById(rootView, id);
      if (register == null) {
        break missingId;
      }

      id = R.id.subscribeEkiosk;
      AppCompatCheckBox subscribeEkiosk = ViewBindings.findChildViewById(rootView, id);
      if (subscribeEkiosk == null) {
        break missingId;
      }

      return new ActivityRegistrationBinding((RelativeLayout) rootView, acceptRules, acceptRulesText,
          container, email, emailLabel, loader, logoImageView, passwordEditText, passwordLabel,
          register, subscribeEkiosk);
    }
    // Only reached through a break, so id holds the required view that was not found; its full
    // resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
