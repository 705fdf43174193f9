/*
 * Gives typed access to the eight child views of the R.layout.item_episode card. inflate creates
 * the card and passes it to bind. bind finds each child by ID in a fixed order, throws on the
 * first absent one, and otherwise builds an instance through the private constructor. The binding
 * holds only final references and the root card, so it has no state to keep in step.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;

/**
 * Instances exist only through bind or inflate, and each one refers to the views of exactly one
 * inflated card.
 */
public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Declared as a TextView, so any click handling is set through the standard View listener
   * methods.
   */
  @NonNull
  public final TextView btnWatched;

  @NonNull
  public final ProgressBar episodeProgress;

  @NonNull
  public final ImageView ivEpisodeThumbnail;

  @NonNull
  public final TextView tvEpisodeDesc;

  @NonNull
  public final TextView tvEpisodeDuration;

  @NonNull
  public final TextView tvEpisodeNumber;

  @NonNull
  public final TextView tvEpisodeTitle;

  @NonNull
  public final TextView tvProgressState;

  /**
   * Stores the references without checks; bind ensures none is null.
   */
  private ItemEpisodeBinding(@NonNull MaterialCardView rootView, @NonNull TextView btnWatched,
      @NonNull ProgressBar episodeProgress, @NonNull ImageView ivEpisodeThumbnail,
      @NonNull TextView tvEpisodeDesc, @NonNull TextView tvEpisodeDuration,
      @NonNull TextView tvEpisodeNumber, @NonNull TextView tvEpisodeTitle,
      @NonNull TextView tvProgressState) {
    this.rootView = rootView;
    this.btnWatched = btnWatched;
    this.episodeProgress = episodeProgress;
    this.ivEpisodeThumbnail = ivEpisodeThumbnail;
    this.tvEpisodeDesc = tvEpisodeDesc;
    this.tvEpisodeDuration = tvEpisodeDuration;
    this.tvEpisodeNumber = tvEpisodeNumber;
    this.tvEpisodeTitle = tvEpisodeTitle;
    this.tvProgressState = tvProgressState;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only uses parent for layout parameters. Attaching happens below through
    // addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if an ID is missing, the card may already be in parent when
    // the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being searched for, so a break leaves the name of the first missing
    // view; btnWatched is checked first and tvProgressState last.
    missingId: {
      id = R.id.btnWatched;
      TextView btnWatched = ViewBindings.findChildViewById(rootView, id);
      if (btnWatched == null) {
        break missingId;
      }

      // episodeProgress must be a ProgressBar; a view of another type under this ID fails the
      // assignment with ClassCastException instead of the missing-view error.
      id = R.id.episodeProgress;
      ProgressBar episodeProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodeProgress == null) {
        break missingId;
      }

      id = R.id.ivEpisodeThumbnail;
      ImageView ivEpisodeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivEpisodeThumbnail == null) {
        break missingId;
      }

      id = R.id.tvEpisodeDesc;
      TextView tvEpisodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeDesc == null) {
        break missingId;
      }

      id = R.id.tvEpisodeDuration;
      TextView tvEpisodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeDuration == null) {
        break missingId;
      }

      id = R.id.tvEpisodeNumber;
      TextView tvEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeNumber == null) {
        break missingId;
      }

      id = R.id.tvEpisodeTitle;
      TextView tvEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeTitle == null) {
        break missingId;
      }

      id = R.id.tvProgressState;
      TextView tvProgressState = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressState == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws after every child has been found.
      return new ItemEpisodeBinding((MaterialCardView) rootView, btnWatched, episodeProgress,
          ivEpisodeThumbnail, tvEpisodeDesc, tvEpisodeDuration, tvEpisodeNumber, tvEpisodeTitle,
          tvProgressState);
    }
    // Builds a readable name from the int ID, for example package:id/tvEpisodeTitle, so the
    // message points to the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
