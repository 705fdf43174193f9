/*
 * Binds the profile screen's layout to typed references for its thirteen child views, with a
 * NestedScrollView as the root. Either inflate overload builds the view tree and passes its root
 * to bind. bind finds every required child by id and only then calls the private constructor, so
 * no instance ever holds a null field. bind can also be called directly on a tree inflated
 * elsewhere, and it throws on the first child it cannot find.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrevan.app.R;

/**
 * Every field is final and written once in the constructor, so callers read views straight from
 * the fields instead of searching the tree again.
 */
public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnFavorites;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final ImageButton btnProfileBack;

  @NonNull
  public final MaterialButton btnRenew;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final ProgressBar progressProfile;

  @NonNull
  public final TextView tvConnections;

  @NonNull
  public final TextView tvDaysRemaining;

  @NonNull
  public final TextView tvExpiration;

  @NonNull
  public final TextView tvProfilePlan;

  @NonNull
  public final TextView tvProfileStatus;

  @NonNull
  public final TextView tvProfileUsername;

  /**
   * The constructor is private, so bind is the only way to create an instance; it stores
   * references and does no checking of its own.
   */
  private ActivityProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnFavorites, @NonNull MaterialButton btnLogout,
      @NonNull ImageButton btnProfileBack, @NonNull MaterialButton btnRenew,
      @NonNull MaterialButton btnShare, @NonNull MaterialButton btnSupport,
      @NonNull ProgressBar progressProfile, @NonNull TextView tvConnections,
      @NonNull TextView tvDaysRemaining, @NonNull TextView tvExpiration,
      @NonNull TextView tvProfilePlan, @NonNull TextView tvProfileStatus,
      @NonNull TextView tvProfileUsername) {
    this.rootView = rootView;
    this.btnFavorites = btnFavorites;
    this.btnLogout = btnLogout;
    this.btnProfileBack = btnProfileBack;
    this.btnRenew = btnRenew;
    this.btnShare = btnShare;
    this.btnSupport = btnSupport;
    this.progressProfile = progressProfile;
    this.tvConnections = tvConnections;
    this.tvDaysRemaining = tvDaysRemaining;
    this.tvExpiration = tvExpiration;
    this.tvProfilePlan = tvProfilePlan;
    this.tvProfileStatus = tvProfileStatus;
    this.tvProfileUsername = tvProfileUsername;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no parent and the caller
    // must place it, for example with setContentView(binding.getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching here; a non-null parent still lets it build
    // layout params for the root, while the next step decides whether to add the root.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // Attaching dereferences parent, so passing true with a null parent throws a
    // NullPointerException; with false, parent is only used for layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Children are checked in a fixed order, from btnFavorites to tvProfileUsername. id always
    // holds the id just tried, so after a break it names the first missing view even when later
    // ones are also missing.
    missingId: {
      id = R.id.btnFavorites;
      MaterialButton btnFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorites == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnProfileBack;
      ImageButton btnProfileBack = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileBack == null) {
        break missingId;
      }

      id = R.id.btnRenew;
      MaterialButton btnRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnRenew == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.progressProfile;
      ProgressBar progressProfile = ViewBindings.findChildViewById(rootView, id);
      if (progressProfile == null) {
        break missingId;
      }

      id = R.id.tvConnections;
      TextView tvConnections = ViewBindings.findChildViewById(rootView, id);
      if (tvConnections == null) {
        break missingId;
      }

      id = R.id.tvDaysRemaining;
      TextView tvDaysRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysRemaining == null) {
        break missingId;
      }

      id = R.id.tvExpiration;
      TextView tvExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiration == null) {
        break missingId;
      }

      id = R.id.tvProfilePlan;
      TextView tvProfilePlan = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilePlan == null) {
        break missingId;
      }

      id = R.id.tvProfileStatus;
      TextView tvProfileStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileStatus == null) {
        break missingId;
      }

      id = R.id.tvProfileUsername;
      TextView tvProfileUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileUsername == null) {
        break missingId;
      }

      // The cast runs only after all thirteen children are found; a root that is not a
      // NestedScrollView throws ClassCastException here rather than the missing-view error.
      return new ActivityProfileBinding((NestedScrollView) rootView, btnFavorites, btnLogout,
          btnProfileBack, btnRenew, btnShare, btnSupport, progressProfile, tvConnections,
          tvDaysRemaining, tvExpiration, tvProfilePlan, tvProfileStatus, tvProfileUsername);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry; for example,
    // if btnRenew is absent the message ends in ":id/btnRenew".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
