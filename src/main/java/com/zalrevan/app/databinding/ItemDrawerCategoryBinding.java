/*
 * Gives typed access to the two child views of the R.layout.item_drawer_category row, whose root
 * is a LinearLayout. inflate creates the row and bind finds both children, so an instance is
 * complete or not created at all.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ItemDrawerCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View indicator;

  @NonNull
  public final TextView tvCategoryName;

  /**
   * Private, so instances come only from bind.
   */
  private ItemDrawerCategoryBinding(@NonNull LinearLayout rootView, @NonNull View indicator,
      @NonNull TextView tvCategoryName) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.tvCategoryName = tvCategoryName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout parameters from a container apply to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.item_drawer_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerCategoryBinding bind(@NonNull View rootView) {
    // Each lookup throws on its own as soon as its view is missing, so indicator is checked first
    // and tvCategoryName is never searched for if indicator is absent.
    int id = R.id.indicator;
    View indicator = ViewBindings.findChildViewById(rootView, id);
    if (indicator == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    id = R.id.tvCategoryName;
    TextView tvCategoryName = ViewBindings.findChildViewById(rootView, id);
    if (tvCategoryName == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout; any other type fails the cast even though both children
    // were found.
    return new ItemDrawerCategoryBinding((LinearLayout) rootView, indicator, tvCategoryName);
  }
}
