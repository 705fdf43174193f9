/*
 * Binds the item_category layout, a LinearLayout root holding four required views. The inflate
 * overloads and bind follow the same lookup-then-construct path as the other bindings here. The
 * fields are set once from a single bind call, so one binding serves one root for its whole life.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSectionAll;

  @NonNull
  public final RecyclerView rvContents;

  @NonNull
  public final TextView tvCategoryTitle;

  @NonNull
  public final TextView tvEmptySection;

  /**
   * Reached only from bind, so all four views are non-null.
   */
  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSectionAll,
      @NonNull RecyclerView rvContents, @NonNull TextView tvCategoryTitle,
      @NonNull TextView tvEmptySection) {
    this.rootView = rootView;
    this.btnSectionAll = btnSectionAll;
    this.rvContents = rvContents;
    this.tvCategoryTitle = tvCategoryTitle;
    this.tvEmptySection = tvEmptySection;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent. The item's root carries no layout params from a container
    // until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, or the addView below throws
    // NullPointerException. Attaching by hand keeps the inflater from returning the parent instead
    // of the item root.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order matters for the message: the first missing id, starting with btnSectionAll, is the one
    // reported, and later ids are skipped.
    missingId: {
      id = R.id.btnSectionAll;
      TextView btnSectionAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionAll == null) {
        break missingId;
      }

      id = R.id.rvContents;
      RecyclerView rvContents = ViewBindings.findChildViewById(rootView, id);
      if (rvContents == null) {
        break missingId;
      }

      id = R.id.tvCategoryTitle;
      TextView tvCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryTitle == null) {
        break missingId;
      }

      id = R.id.tvEmptySection;
      TextView tvEmptySection = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptySection == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemCategoryBinding((LinearLayout) rootView, btnSectionAll, rvContents,
          tvCategoryTitle, tvEmptySection);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
