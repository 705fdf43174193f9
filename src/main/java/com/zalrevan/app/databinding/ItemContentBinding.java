/*
 * Gives typed access to the twenty child views of the R.layout.item_content card, so code that
 * fills an item never repeats ID lookups. inflate builds the view tree and passes its root to
 * bind. bind finds every required child by ID, stops at the first one that is absent, and hands
 * the complete set to the private constructor. An instance holds only final view references and no
 * other state, so it can be created, kept with the item view, and read in any order.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;

/**
 * The constructor is private, so instances come only from bind, called directly or through
 * inflate; holding an instance keeps references to the whole item view tree.
 */
public final class ItemContentBinding implements ViewBinding {
  /**
   * This is the view that was passed to bind, cast to MaterialCardView, and not a child found by
   * lookup; getRoot returns it.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnRemoveContent;

  /**
   * epgProgressBar and watchProgressBar are found under separate IDs, so each bar can be set on
   * its own.
   */
  @NonNull
  public final ProgressBar epgProgressBar;

  @NonNull
  public final FrameLayout gameArtworkContainer;

  @NonNull
  public final ImageView ivAwayCrest;

  @NonNull
  public final ImageView ivHomeCrest;

  @NonNull
  public final ImageView ivLiveBackground;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final FrameLayout posterFrame;

  @NonNull
  public final View posterOverlay;

  @NonNull
  public final LinearLayout teamMatchupRow;

  @NonNull
  public final TextView tvAwayCrestFallback;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvGameVersus;

  @NonNull
  public final TextView tvHomeCrestFallback;

  @NonNull
  public final TextView tvLanguageBadge;

  @NonNull
  public final TextView tvLiveNext;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvSportArtwork;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ProgressBar watchProgressBar;

  /**
   * Only stores the references and checks nothing itself; the non-null promise on every field
   * rests on bind having rejected any missing view before this is reached.
   */
  private ItemContentBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnRemoveContent, @NonNull ProgressBar epgProgressBar,
      @NonNull FrameLayout gameArtworkContainer, @NonNull ImageView ivAwayCrest,
      @NonNull ImageView ivHomeCrest, @NonNull ImageView ivLiveBackground,
      @NonNull ImageView ivPoster, @NonNull FrameLayout posterFrame, @NonNull View posterOverlay,
      @NonNull LinearLayout teamMatchupRow, @NonNull TextView tvAwayCrestFallback,
      @NonNull TextView tvBadge, @NonNull TextView tvGameVersus,
      @NonNull TextView tvHomeCrestFallback, @NonNull TextView tvLanguageBadge,
      @NonNull TextView tvLiveNext, @NonNull TextView tvMeta, @NonNull TextView tvSportArtwork,
      @NonNull TextView tvTitle, @NonNull ProgressBar watchProgressBar) {
    this.rootView = rootView;
    this.btnRemoveContent = btnRemoveContent;
    this.epgProgressBar = epgProgressBar;
    this.gameArtworkContainer = gameArtworkContainer;
    this.ivAwayCrest = ivAwayCrest;
    this.ivHomeCrest = ivHomeCrest;
    this.ivLiveBackground = ivLiveBackground;
    this.ivPoster = ivPoster;
    this.posterFrame = posterFrame;
    this.posterOverlay = posterOverlay;
    this.teamMatchupRow = teamMatchupRow;
    this.tvAwayCrestFallback = tvAwayCrestFallback;
    this.tvBadge = tvBadge;
    this.tvGameVersus = tvGameVersus;
    this.tvHomeCrestFallback = tvHomeCrestFallback;
    this.tvLanguageBadge = tvLanguageBadge;
    this.tvLiveNext = tvLiveNext;
    this.tvMeta = tvMeta;
    this.tvSportArtwork = tvSportArtwork;
    this.tvTitle = tvTitle;
    this.watchProgressBar = watchProgressBar;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Narrows the View return type of ViewBinding to MaterialCardView, so callers can use card
    // methods without a cast.
    return rootView;
  }

  @NonNull
  public static ItemContentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no container to resolve the root's layout parameters
    // against; use the three-argument form when a parent is at hand.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater uses parent only to build layout
    // parameters; attaching is done separately below.
    View root = inflater.inflate(R.layout.item_content, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child ID is missing, the exception is thrown while root
    // is already in parent.
    return bind(root);
  }

  @NonNull
  public static ItemContentBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that after a break, the throw below still knows
    // which lookup failed.
    int id;
    // Each step sets id and then searches; a null result breaks out of missingId and skips the
    // constructor. The order is fixed, so if both tvBadge and tvMeta were absent, the error would
    // name tvBadge, which is checked first.
    missingId: {
      id = R.id.btnRemoveContent;
      // findChildViewById searches the root's descendants but not the root itself, and returns
      // null when no view has the ID.
      ImageButton btnRemoveContent = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveContent == null) {
        break missingId;
      }

      id = R.id.epgProgressBar;
      ProgressBar epgProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (epgProgressBar == null) {
        break missingId;
      }

      id = R.id.gameArtworkContainer;
      FrameLayout gameArtworkContainer = ViewBindings.findChildViewById(rootView, id);
      if (gameArtworkContainer == null) {
        break missingId;
      }

      id = R.id.ivAwayCrest;
      ImageView ivAwayCrest = ViewBindings.findChildViewById(rootView, id);
      if (ivAwayCrest == null) {
        break missingId;
      }

      id = R.id.ivHomeCrest;
      ImageView ivHomeCrest = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeCrest == null) {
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
      FrameLayout posterFrame = ViewBindings.findChildViewById(rootView, id);
      if (posterFrame == null) {
        break missingId;
      }

      id = R.id.posterOverlay;
      View posterOverlay = ViewBindings.findChildViewById(rootView, id);
      if (posterOverlay == null) {
        break missingId;
      }

      id = R.id.teamMatchupRow;
      LinearLayout teamMatchupRow = ViewBindings.findChildViewById(rootView, id);
      if (teamMatchupRow == null) {
        break missingId;
      }

      id = R.id.tvAwayCrestFallback;
      TextView tvAwayCrestFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvAwayCrestFallback == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvGameVersus;
      TextView tvGameVersus = ViewBindings.findChildViewById(rootView, id);
      if (tvGameVersus == null) {
        break missingId;
      }

      id = R.id.tvHomeCrestFallback;
      TextView tvHomeCrestFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeCrestFallback == null) {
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

      id = R.id.tvSportArtwork;
      TextView tvSportArtwork = ViewBindings.findChildViewById(rootView, id);
      if (tvSportArtwork == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.watchProgressBar;
      ProgressBar watchProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (watchProgressBar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a MaterialCardView; any other root type fails
      // here with ClassCastException even when every child was found.
      return new ItemContentBinding((MaterialCardView) rootView, btnRemoveContent, epgProgressBar,
          gameArtworkContainer, ivAwayCrest, ivHomeCrest, ivLiveBackground, ivPoster, posterFrame,
          posterOverlay, teamMatchupRow, tvAwayCrestFallback, tvBadge, tvGameVersus,
          tvHomeCrestFallback, tvLanguageBadge, tvLiveNext, tvMeta, tvSportArtwork, tvTitle,
          watchProgressBar);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/tvTitle, so
    // the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try block; reaching this line means the layout
    // and this class disagree about which IDs exist.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
