/*
 * Gives typed access to the ten child views of the R.layout.item_content_grid card. inflate
 * creates the tree, and bind looks up each child in a fixed order, throwing on the first one that
 * is missing. The resulting instance only holds final references and the root card, with no other
 * state.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;

/**
 * The constructor is private, so the only way to get an instance is through bind or inflate.
 */
public final class ItemContentGridBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ProgressBar epgProgressBar;

  @NonNull
  public final ImageView ivLiveBackground;

  @NonNull
  public final ImageView ivPoster;

  /**
   * Unlike the field of the same name in ItemContentBinding, posterFrame is a ConstraintLayout
   * here, so code shared between the two card types cannot treat both fields as the same type.
   */
  @NonNull
  public final ConstraintLayout posterFrame;

  @NonNull
  public final View posterOverlay;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvLanguageBadge;

  @NonNull
  public final TextView tvLiveNext;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores references without checking them; bind guarantees none is null before calling this.
   */
  private ItemContentGridBinding(@NonNull MaterialCardView rootView,
      @NonNull ProgressBar epgProgressBar, @NonNull ImageView ivLiveBackground,
      @NonNull ImageView ivPoster, @NonNull ConstraintLayout posterFrame,
      @NonNull View posterOverlay, @NonNull TextView tvBadge, @NonNull TextView tvLanguageBadge,
      @NonNull TextView tvLiveNext, @NonNull TextView tvMeta, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.epgProgressBar = epgProgressBar;
    this.ivLiveBackground = ivLiveBackground;
    this.ivPoster = ivPoster;
    this.posterFrame = posterFrame;
    this.posterOverlay = posterOverlay;
    this.tvBadge = tvBadge;
    this.tvLanguageBadge = tvLanguageBadge;
    this.tvLiveNext = tvLiveNext;
    this.tvMeta = tvMeta;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only borrows parent to build layout parameters; if attachToParent is true, the
    // view is attached by the addView call below, and parent must then not be null.
    View root = inflater.inflate(R.layout.item_content_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentGridBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id still holding that view's ID, so the message below names
    // the first missing view in this order, starting with epgProgressBar.
    missingId: {
      id = R.id.epgProgressBar;
      ProgressBar epgProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (epgProgressBar == null) {
        break missingId;
      }

      id = R.id.ivLiveBackground;
      ImageView ivLiveBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivLiveBackground == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.posterFrame;
      ConstraintLayout posterFrame = ViewBindings.findChildViewById(rootView, id);
      if (posterFrame == null) {
        break missingId;
      }

      id = R.id.posterOverlay;
      View posterOverlay = ViewBindings.findChildViewById(rootView, id);
      if (posterOverlay == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvLanguageBadge;
      TextView tvLanguageBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvLanguageBadge == null) {
        break missingId;
      }

      id = R.id.tvLiveNext;
      TextView tvLiveNext = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveNext == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or the cast throws ClassCastException after all the
      // lookups have succeeded.
      return new ItemContentGridBinding((MaterialCardView) rootView, epgProgressBar,
          ivLiveBackground, ivPoster, posterFrame, posterOverlay, tvBadge, tvLanguageBadge,
          tvLiveNext, tvMeta, tvTitle);
    }
    // Turns the int ID into its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
