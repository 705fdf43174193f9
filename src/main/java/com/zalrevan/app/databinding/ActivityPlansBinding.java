/*
 * Binds the plans screen. inflate builds R.layout.activity_plans, and bind resolves five required
 * views under its NestedScrollView root. bind returns a binding whose fields are never null, or
 * throws a NullPointerException for the first id not found. The binding holds nothing beyond these
 * final references.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ActivityPlansBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Typed as LinearLayout. A view of another type under this id fails in bind with
   * ClassCastException instead of the missing-view message.
   */
  @NonNull
  public final LinearLayout plansContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvCurrentPlan;

  @NonNull
  public final TextView tvError;

  private ActivityPlansBinding(@NonNull NestedScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout plansContainer, @NonNull ProgressBar progress,
      @NonNull TextView tvCurrentPlan, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.plansContainer = plansContainer;
    this.progress = progress;
    this.tvCurrentPlan = tvCurrentPlan;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while attachToRoot is false sizes the root's layout params for parent, and
    // keeps the return value as the inflated root.
    View root = inflater.inflate(R.layout.activity_plans, parent, false);
    // parent must not be null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlansBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it identifies the view that was missing.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.plansContainer;
      LinearLayout plansContainer = ViewBindings.findChildViewById(rootView, id);
      if (plansContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tvCurrentPlan;
      TextView tvCurrentPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPlan == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded. The root itself is cast, not looked up.
      return new ActivityPlansBinding((NestedScrollView) rootView, btnBack, plansContainer,
          progress, tvCurrentPlan, tvError);
    }
    // Turns the failing id into its resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
