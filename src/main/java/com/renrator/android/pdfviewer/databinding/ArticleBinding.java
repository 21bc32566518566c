/*
 * Binds a layout that consists of a single TextView, exposing that view both as the root and as
 * name.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renrator.android.pdfviewer.R;

public final class ArticleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * name and rootView refer to the same TextView, so changes made through either affect the one
   * view.
   */
  @NonNull
  public final TextView name;

  private ArticleBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.article, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleBinding bind(@NonNull View rootView) {
    // There are no child lookups to fail, so this explicit check is the only guard against a null
    // root before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the named view itself; a root of any other type throws ClassCastException here.
    TextView name = (TextView) rootView;

    return new ArticleBinding((TextView) rootView, name);
  }
}
