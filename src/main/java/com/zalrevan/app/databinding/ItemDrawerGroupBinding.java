/*
 * Gives typed access to the expand icon and name text of the R.layout.item_drawer_group row, whose
 * root is a LinearLayout. inflate creates the row and passes it to bind, which finds both children
 * by ID and throws if either is absent, so an instance always holds both.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ItemDrawerGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivExpand;

  @NonNull
  public final TextView tvGroupName;

  /**
   * Private; bind calls it only after both lookups have returned non-null views.
   */
  private ItemDrawerGroupBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivExpand,
      @NonNull TextView tvGroupName) {
    this.rootView = rootView;
    this.ivExpand = ivExpand;
    this.tvGroupName = tvGroupName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent for layout parameters; parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_drawer_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerGroupBinding bind(@NonNull View rootView) {
    int id;
    // After a break, id names the view that was not found: ivExpand if it is absent, otherwise
    // tvGroupName.
    missingId: {
      id = R.id.ivExpand;
      ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
      if (ivExpand == null) {
        break missingId;
      }

      id = R.id.tvGroupName;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new ItemDrawerGroupBinding((LinearLayout) rootView, ivExpand, tvGroupName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
