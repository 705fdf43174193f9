/*
 * Holds typed references to every view of the activity_detail layout, so screen code reaches them
 * through final fields instead of repeated id lookups. Callers either use one of the inflate
 * methods, which finish in bind, or pass an already inflated root straight to bind. bind resolves
 * each child id in a fixed order and calls the private constructor only after all of them are
 * found. Every public field of a returned instance is therefore non-null and never changes. The
 * layout's root must be a ConstraintLayout, which getRoot hands back with that type.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;

public final class ActivityDetailBinding implements ViewBinding {
  /**
   * Not looked up by id: it is the very view given to bind, cast to ConstraintLayout, and is
   * reachable only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnMyList;

  @NonNull
  public final MaterialButton btnPlayDetail;

  @NonNull
  public final MaterialButton btnSeasonSelector;

  @NonNull
  public final NestedScrollView detailScroll;

  @NonNull
  public final View durationSeparator;

  @NonNull
  public final MaterialCardView epgSection;

  @NonNull
  public final ImageView ivDetailBanner;

  @NonNull
  public final ProgressBar progressEpg;

  @NonNull
  public final ProgressBar progressEpgProgramme;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final RecyclerView rvSimilar;

  @NonNull
  public final LinearLayout seasonSection;

  @NonNull
  public final LinearLayout similarSection;

  @NonNull
  public final TextView tvDetailTitle;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvEpgNext;

  @NonNull
  public final TextView tvEpgNextLabel;

  @NonNull
  public final TextView tvEpgNow;

  @NonNull
  public final TextView tvEpgNowLabel;

  @NonNull
  public final TextView tvEpgUnavailable;

  @NonNull
  public final TextView tvEpisodeStatus;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvSynopsis;

  @NonNull
  public final TextView tvSynopsisToggle;

  @NonNull
  public final TextView tvType;

  @NonNull
  public final TextView tvYear;

  /**
   * Takes the views by position in field order. Thirteen parameters are TextViews and three are
   * MaterialButtons, so swapping two of the same type still compiles and silently wires the wrong
   * view. Adding a view means a field, a parameter, an assignment here, a lookup in bind and an
   * argument in its final call, all kept in step.
   */
  private ActivityDetailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnMyList, @NonNull MaterialButton btnPlayDetail,
      @NonNull MaterialButton btnSeasonSelector, @NonNull NestedScrollView detailScroll,
      @NonNull View durationSeparator, @NonNull MaterialCardView epgSection,
      @NonNull ImageView ivDetailBanner, @NonNull ProgressBar progressEpg,
      @NonNull ProgressBar progressEpgProgramme, @NonNull RecyclerView rvEpisodes,
      @NonNull RecyclerView rvSimilar, @NonNull LinearLayout seasonSection,
      @NonNull LinearLayout similarSection, @NonNull TextView tvDetailTitle,
      @NonNull TextView tvDuration, @NonNull TextView tvEpgNext, @NonNull TextView tvEpgNextLabel,
      @NonNull TextView tvEpgNow, @NonNull TextView tvEpgNowLabel,
      @NonNull TextView tvEpgUnavailable, @NonNull TextView tvEpisodeStatus,
      @NonNull TextView tvRating, @NonNull TextView tvSynopsis, @NonNull TextView tvSynopsisToggle,
      @NonNull TextView tvType, @NonNull TextView tvYear) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMyList = btnMyList;
    this.btnPlayDetail = btnPlayDetail;
    this.btnSeasonSelector = btnSeasonSelector;
    this.detailScroll = detailScroll;
    this.durationSeparator = durationSeparator;
    this.epgSection = epgSection;
    this.ivDetailBanner = ivDetailBanner;
    this.progressEpg = progressEpg;
    this.progressEpgProgramme = progressEpgProgramme;
    this.rvEpisodes = rvEpisodes;
    this.rvSimilar = rvSimilar;
    this.seasonSection = seasonSection;
    this.similarSection = similarSection;
    this.tvDetailTitle = tvDetailTitle;
    this.tvDuration = tvDuration;
    this.tvEpgNext = tvEpgNext;
    this.tvEpgNextLabel = tvEpgNextLabel;
    this.tvEpgNow = tvEpgNow;
    this.tvEpgNowLabel = tvEpgNowLabel;
    this.tvEpgUnavailable = tvEpgUnavailable;
    this.tvEpisodeStatus = tvEpisodeStatus;
    this.tvRating = tvRating;
    this.tvSynopsis = tvSynopsis;
    this.tvSynopsisToggle = tvSynopsisToggle;
    this.tvType = tvType;
    this.tvYear = tvYear;
  }

  /**
   * Narrows the ViewBinding return type, so callers get the ConstraintLayout without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout attributes on the layout's root have no container to
   * resolve against and are dropped by LayoutInflater.
   */
  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters for the new root. Inflation never attaches, so the
   * inflater returns that root rather than the parent, and bind receives the layout's own root.
   * Attaching, when asked, happens by hand afterwards and needs a non-null parent: a null parent
   * with attachToParent true ends in a NullPointerException before bind runs.
   */
  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step writes the id into id before searching, so when a lookup returns null the break
   * leaves id naming that view. ViewBindings.findChildViewById searches the descendants of
   * rootView, never rootView itself, and returns null for any id it cannot find.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    int id;
    // Any break jumps past the return at the end of this block straight to the throw. A binding is
    // therefore built only when all lookups succeed, and the lookups after the first missing view
    // never run.
    missingId: {
      // The lookup order only decides which view is reported when several are absent.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMyList;
      MaterialButton btnMyList = ViewBindings.findChildViewById(rootView, id);
      if (btnMyList == null) {
        break missingId;
      }

      id = R.id.btnPlayDetail;
      MaterialButton btnPlayDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayDetail == null) {
        break missingId;
      }

      id = R.id.btnSeasonSelector;
      MaterialButton btnSeasonSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnSeasonSelector == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      NestedScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      // Typed as plain View, so any view class with this id passes. The typed lookups around it
      // cast the found view unchecked, so a view of another class fails with ClassCastException at
      // the assignment instead of reaching the missing-view branch.
      id = R.id.durationSeparator;
      View durationSeparator = ViewBindings.findChildViewById(rootView, id);
      if (durationSeparator == null) {
        break missingId;
      }

      id = R.id.epgSection;
      MaterialCardView epgSection = ViewBindings.findChildViewById(rootView, id);
      if (epgSection == null) {
        break missingId;
      }

      id = R.id.ivDetailBanner;
      ImageView ivDetailBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivDetailBanner == null) {
        break missingId;
      }

      id = R.id.progressEpg;
      ProgressBar progressEpg = ViewBindings.findChildViewById(rootView, id);
      if (progressEpg == null) {
        break missingId;
      }

      id = R.id.progressEpgProgramme;
      ProgressBar progressEpgProgramme = ViewBindings.findChildViewById(rootView, id);
      if (progressEpgProgramme == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.rvSimilar;
      RecyclerView rvSimilar = ViewBindings.findChildViewById(rootView, id);
      if (rvSimilar == null) {
        break missingId;
      }

      id = R.id.seasonSection;
      LinearLayout seasonSection = ViewBindings.findChildViewById(rootView, id);
      if (seasonSection == null) {
        break missingId;
      }

      id = R.id.similarSection;
      LinearLayout similarSection = ViewBindings.findChildViewById(rootView, id);
      if (similarSection == null) {
        break missingId;
      }

      id = R.id.tvDetailTitle;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvEpgNext;
      TextView tvEpgNext = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNext == null) {
        break missingId;
      }

      id = R.id.tvEpgNextLabel;
      TextView tvEpgNextLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNextLabel == null) {
        break missingId;
      }

      id = R.id.tvEpgNow;
      TextView tvEpgNow = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNow == null) {
        break missingId;
      }

      id = R.id.tvEpgNowLabel;
      TextView tvEpgNowLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgNowLabel == null) {
        break missingId;
      }

      id = R.id.tvEpgUnavailable;
      TextView tvEpgUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgUnavailable == null) {
        break missingId;
      }

      id = R.id.tvEpisodeStatus;
      TextView tvEpisodeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeStatus == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvSynopsis;
      TextView tvSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (tvSynopsis == null) {
        break missingId;
      }

      id = R.id.tvSynopsisToggle;
      TextView tvSynopsisToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvSynopsisToggle == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      id = R.id.tvYear;
      TextView tvYear = ViewBindings.findChildViewById(rootView, id);
      if (tvYear == null) {
        break missingId;
      }

      // The root is cast only after every lookup, so a root of another class passes them all and
      // then fails here with ClassCastException.
      return new ActivityDetailBinding((ConstraintLayout) rootView, btnBack, btnMyList,
          btnPlayDetail, btnSeasonSelector, detailScroll, durationSeparator, epgSection,
          ivDetailBanner, progressEpg, progressEpgProgramme, rvEpisodes, rvSimilar, seasonSection,
          similarSection, tvDetailTitle, tvDuration, tvEpgNext, tvEpgNextLabel, tvEpgNow,
          tvEpgNowLabel, tvEpgUnavailable, tvEpisodeStatus, tvRating, tvSynopsis, tvSynopsisToggle,
          tvType, tvYear);
    }
    // Example: if the layout has every view except tvEpgNow, the lookups succeed up to
    // tvEpgNextLabel and id holds R.id.tvEpgNow at the break. The eight lookups after it are
    // skipped, and the message ends in the full resource name in package:id/entry form for
    // tvEpgNow.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps bind's NonNull contract: it never returns null, and only the first missing
    // view is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
