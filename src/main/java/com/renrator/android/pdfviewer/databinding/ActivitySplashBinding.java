/*
 * Binds the splash layout, exposing a logo image and a loader frame beside the RelativeLayout
 * root. Both inflate overloads funnel into bind, which requires both children in turn and reports
 * the first missing one by its resource name. The binding holds only these references and does no
 * further work.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView intensoLogo;

  @NonNull
  public final FrameLayout loader;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull ImageView intensoLogo,
      @NonNull FrameLayout loader) {
    this.rootView = rootView;
    this.intensoLogo = intensoLogo;
    this.loader = loader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when attachToParent is true the root is added by hand, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // The logo is checked before the loader, so if both are absent the logo's id is the one
      // reported.
      id = R.id.intenso_logo;
      ImageView intensoLogo = ViewBindings.findChildViewById(rootView, id);
      if (intensoLogo == null) {
        break missingId;
      }

      id = R.id.loader;
      FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a wrong root type shows up as
      // ClassCastException, not as a missing view.
      return new ActivitySplashBinding((RelativeLayout) rootView, intensoLogo, loader);
    }
    // Reached only by a break, at which point id names the required view whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
