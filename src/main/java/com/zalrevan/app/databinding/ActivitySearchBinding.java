/*
 * Binds the search screen's layout to typed references for sixteen views: buttons, four filter
 * chips inside a ChipGroup, the query field and its layout, a result list, a guideline and status
 * texts. Every view hangs under a ConstraintLayout root. inflate builds the tree and hands it to
 * bind, which finds all children by id and then stores them through the private constructor.
 * Either every field is filled or an exception names the first view that was not found.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrevan.app.R;

/**
 * All fields are final and set once, so the binding keeps pointing at the views of the tree it was
 * built from for as long as it is held.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnSearchBack;

  @NonNull
  public final MaterialButton btnSearchMore;

  @NonNull
  public final MaterialButton btnVoiceSearch;

  @NonNull
  public final Chip chipSearchAll;

  @NonNull
  public final Chip chipSearchLive;

  @NonNull
  public final Chip chipSearchMovies;

  @NonNull
  public final Chip chipSearchSeries;

  /**
   * etSearch and searchInputLayout are looked up separately even though the input sits inside the
   * layout, so each can be changed directly.
   */
  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final ProgressBar progressSearch;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final ChipGroup searchFilterGroup;

  @NonNull
  public final ScrollView searchFilterScroll;

  /**
   * A Guideline is a View, so it is looked up like the others, and a layout without it fails to
   * bind even though it is never drawn.
   */
  @NonNull
  public final Guideline searchGuide;

  @NonNull
  public final TextInputLayout searchInputLayout;

  @NonNull
  public final TextView tvSearchStatus;

  @NonNull
  public final TextView tvSearchTitle;

  /**
   * The argument order must match the call in bind. The four Chip arguments share a type, so a
   * swap would compile and quietly tie a field to the wrong chip.
   */
  private ActivitySearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnSearchBack, @NonNull MaterialButton btnSearchMore,
      @NonNull MaterialButton btnVoiceSearch, @NonNull Chip chipSearchAll,
      @NonNull Chip chipSearchLive, @NonNull Chip chipSearchMovies, @NonNull Chip chipSearchSeries,
      @NonNull TextInputEditText etSearch, @NonNull ProgressBar progressSearch,
      @NonNull RecyclerView rvSearchResults, @NonNull ChipGroup searchFilterGroup,
      @NonNull ScrollView searchFilterScroll, @NonNull Guideline searchGuide,
      @NonNull TextInputLayout searchInputLayout, @NonNull TextView tvSearchStatus,
      @NonNull TextView tvSearchTitle) {
    this.rootView = rootView;
    this.btnSearchBack = btnSearchBack;
    this.btnSearchMore = btnSearchMore;
    this.btnVoiceSearch = btnVoiceSearch;
    this.chipSearchAll = chipSearchAll;
    this.chipSearchLive = chipSearchLive;
    this.chipSearchMovies = chipSearchMovies;
    this.chipSearchSeries = chipSearchSeries;
    this.etSearch = etSearch;
    this.progressSearch = progressSearch;
    this.rvSearchResults = rvSearchResults;
    this.searchFilterGroup = searchFilterGroup;
    this.searchFilterScroll = searchFilterScroll;
    this.searchGuide = searchGuide;
    this.searchInputLayout = searchInputLayout;
    this.tvSearchStatus = tvSearchStatus;
    this.tvSearchTitle = tvSearchTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching; the caller then places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false in this call so that adding the root stays under the flag check
    // below; parent, if given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // findChildViewById searches below rootView at any depth, so chips inside searchFilterGroup
    // are found from the root without first finding the group. The checks run from btnSearchBack
    // to tvSearchTitle, and the first one that fails decides the reported id.
    missingId: {
      id = R.id.btnSearchBack;
      ImageButton btnSearchBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchBack == null) {
        break missingId;
      }

      id = R.id.btnSearchMore;
      MaterialButton btnSearchMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMore == null) {
        break missingId;
      }

      id = R.id.btnVoiceSearch;
      MaterialButton btnVoiceSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceSearch == null) {
        break missingId;
      }

      id = R.id.chipSearchAll;
      Chip chipSearchAll = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchAll == null) {
        break missingId;
      }

      id = R.id.chipSearchLive;
      Chip chipSearchLive = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchLive == null) {
        break missingId;
      }

      id = R.id.chipSearchMovies;
      Chip chipSearchMovies = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchMovies == null) {
        break missingId;
      }

      id = R.id.chipSearchSeries;
      Chip chipSearchSeries = ViewBindings.findChildViewById(rootView, id);
      if (chipSearchSeries == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progressSearch;
      ProgressBar progressSearch = ViewBindings.findChildViewById(rootView, id);
      if (progressSearch == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.searchFilterGroup;
      // A view with this id but a type other than ChipGroup throws ClassCastException on
      // assignment rather than reaching the break below.
      ChipGroup searchFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterGroup == null) {
        break missingId;
      }

      id = R.id.searchFilterScroll;
      ScrollView searchFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchFilterScroll == null) {
        break missingId;
      }

      id = R.id.searchGuide;
      Guideline searchGuide = ViewBindings.findChildViewById(rootView, id);
      if (searchGuide == null) {
        break missingId;
      }

      id = R.id.searchInputLayout;
      TextInputLayout searchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchInputLayout == null) {
        break missingId;
      }

      id = R.id.tvSearchStatus;
      TextView tvSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchStatus == null) {
        break missingId;
      }

      id = R.id.tvSearchTitle;
      TextView tvSearchTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTitle == null) {
        break missingId;
      }

      // The root is cast only after all sixteen children are found, so a root of the wrong type
      // throws ClassCastException rather than the missing-view error.
      return new ActivitySearchBinding((ConstraintLayout) rootView, btnSearchBack, btnSearchMore,
          btnVoiceSearch, chipSearchAll, chipSearchLive, chipSearchMovies, chipSearchSeries,
          etSearch, progressSearch, rvSearchResults, searchFilterGroup, searchFilterScroll,
          searchGuide, searchInputLayout, tvSearchStatus, tvSearchTitle);
    }
    // With id still set to the first failed lookup, for example R.id.searchGuide, the message ends
    // in a name such as ":id/searchGuide".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
