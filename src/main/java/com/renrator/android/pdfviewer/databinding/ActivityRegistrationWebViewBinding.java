/*
 * Binds the registration web-view layout, whose root is a LinearLayout holding a loader frame, a
 * WebView and a toolbar. Both inflate overloads pass the inflated root to bind, which looks up the
 * three children in a fixed order and throws on the first one missing, so all three fields are
 * non-null in any binding that is returned.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityRegistrationWebViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout loader;

  @NonNull
  public final WebView registrationWebView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityRegistrationWebViewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout loader, @NonNull WebView registrationWebView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.loader = loader;
    this.registrationWebView = registrationWebView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegistrationWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistrationWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the explicit addView, so inflation never attaches the root itself; the
    // parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_registration_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistrationWebViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // Each id is stored before its lookup so the exception can name whichever view was absent;
      // loader is checked first, then the web view, then the toolbar.
      id = R.id.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.registration_web_view;
      WebView registrationWebView = ViewBindings.findChildViewById(rootView, id);
      if (registrationWebView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout; any other root type throws ClassCastException even
      // after all three children were found.
      return new ActivityRegistrationWebViewBinding((LinearLayout) rootView, loader,
          registrationWebView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
