/*
 * Gives typed access to the root and seven child views of the activity_streaming_hub layout. Both
 * inflate overloads build the view tree and pass it to bind. bind is the only caller of the
 * private constructor, so an instance exists only when every listed view was found. Fields are
 * final and set once, which ties each binding to a single view tree.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ActivityStreamingHubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnProviderFilter;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvGrid;

  @NonNull
  public final RecyclerView rvSections;

  @NonNull
  public final TextView tvProviderTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private so that only bind can create an instance, after its null checks. Every field is
   * therefore non-null.
   */
  private ActivityStreamingHubBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnProviderFilter, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvGrid, @NonNull RecyclerView rvSections,
      @NonNull TextView tvProviderTitle, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnProviderFilter = btnProviderFilter;
    this.progressBar = progressBar;
    this.rvGrid = rvGrid;
    this.rvSections = rvSections;
    this.tvProviderTitle = tvProviderTitle;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the root typed as LinearLayout, narrowing the View that ViewBinding declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStreamingHubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStreamingHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand below, while parent
    // still supplies layout params. With attachToParent true, parent must be non-null, or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_streaming_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStreamingHubBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the first absent view in this
    // order. For example, with btnBack found and btnProviderFilter missing, the message names
    // btnProviderFilter.
    missingId: {
      id = R.id.btnBack;
      // The result is cast to the declared type, so a view with this id but a different class
      // throws ClassCastException.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnProviderFilter;
      TextView btnProviderFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnProviderFilter == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvGrid;
      RecyclerView rvGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvGrid == null) {
        break missingId;
      }

      id = R.id.rvSections;
      RecyclerView rvSections = ViewBindings.findChildViewById(rootView, id);
      if (rvSections == null) {
        break missingId;
      }

      id = R.id.tvProviderTitle;
      TextView tvProviderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout, even when every child was
      // found.
      return new ActivityStreamingHubBinding((LinearLayout) rootView, btnBack, btnProviderFilter,
          progressBar, rvGrid, rvSections, tvProviderTitle, tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
