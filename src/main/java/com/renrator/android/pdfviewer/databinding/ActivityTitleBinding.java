/*
 * Binds the title screen layout whose root is a DrawerLayout, exposing that root a second time as
 * drawerLayout along with two required FrameLayout children. bind casts the root first and then
 * requires each child in order, so a wrong root type fails before any child lookup. Both inflate
 * overloads pass their inflated root through bind.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;

public final class ActivityTitleBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Same instance as rootView, set from the cast in bind rather than from a lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * Declared as a FrameLayout, so callers get a container view here and must treat it as one.
   */
  @NonNull
  public final FrameLayout progressBar;

  @NonNull
  public final FrameLayout titleContentFragment;

  private ActivityTitleBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout progressBar, @NonNull FrameLayout titleContentFragment) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.progressBar = progressBar;
    this.titleContentFragment = titleContentFragment;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached; a true attachToParent then adds it to parent, which must
    // not be null.
    View root = inflater.inflate(R.layout.activity_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTitleBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // This cast runs before any id is assigned, so a root that is not a DrawerLayout throws
      // ClassCastException instead of the missing-view exception; every break below follows an
      // assignment to id.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.progress_bar;
      FrameLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title_content_fragment;
      FrameLayout titleContentFragment = ViewBindings.findChildViewById(rootView, id);
      if (titleContentFragment == null) {
        break missingId;
      }

      return new ActivityTitleBinding((DrawerLayout) rootView, drawerLayout, progressBar,
          titleContentFragment);
    }
    // id names the first required child that was not found, resolved to its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
