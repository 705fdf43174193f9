/*
 * Binds the fragment_home layout, whose root is a CoordinatorLayout, to twenty-four required child
 * views of mixed types. These include Material components and the app's HomeRailsRecyclerView.
 * Views are reached only through these final fields once a binding exists. inflate builds the tree
 * and always ends in bind, which looks up each id in a fixed order. bind returns a binding only
 * when all twenty-four are present; the first absent id ends the search with a
 * NullPointerException that names it. Because each field is final, a new view tree needs a new
 * binding.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;
import com.zalrevan.app.util.HomeRailsRecyclerView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView bannerContainer;

  @NonNull
  public final TextView btnBannerDetails;

  @NonNull
  public final TextView btnBannerFavorite;

  @NonNull
  public final TextView btnBannerPlay;

  @NonNull
  public final TextView btnCatalogFilter;

  @NonNull
  public final LinearLayout dotsContainer;

  @NonNull
  public final AppBarLayout homeAppBar;

  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final ImageView ivBannerBackdrop;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvCategoryGrid;

  /**
   * Declared as HomeRailsRecyclerView rather than RecyclerView. The layout must use that class for
   * this id, or bind fails with ClassCastException.
   */
  @NonNull
  public final HomeRailsRecyclerView rvSections;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final HorizontalScrollView tabScrollView;

  @NonNull
  public final LinearLayout topDarkCards;

  @NonNull
  public final TextView tvBannerEyebrow;

  @NonNull
  public final TextView tvBannerMeta;

  @NonNull
  public final TextView tvBannerSynopsis;

  @NonNull
  public final TextView tvBannerTitle;

  @NonNull
  public final ImageButton tvCatalogBack;

  @NonNull
  public final ImageButton tvCatalogSearch;

  @NonNull
  public final TextView tvCatalogTitle;

  @NonNull
  public final LinearLayout tvCatalogToolbar;

  @NonNull
  public final TextView tvCategoryStatus;

  /**
   * Takes all twenty-five views by position, and bind passes them in field order. Adding a view
   * therefore means changing the field, this signature, the lookup and the constructor call
   * together.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView bannerContainer, @NonNull TextView btnBannerDetails,
      @NonNull TextView btnBannerFavorite, @NonNull TextView btnBannerPlay,
      @NonNull TextView btnCatalogFilter, @NonNull LinearLayout dotsContainer,
      @NonNull AppBarLayout homeAppBar, @NonNull ImageView ivBanner,
      @NonNull ImageView ivBannerBackdrop, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvCategoryGrid, @NonNull HomeRailsRecyclerView rvSections,
      @NonNull LinearLayout tabContainer, @NonNull HorizontalScrollView tabScrollView,
      @NonNull LinearLayout topDarkCards, @NonNull TextView tvBannerEyebrow,
      @NonNull TextView tvBannerMeta, @NonNull TextView tvBannerSynopsis,
      @NonNull TextView tvBannerTitle, @NonNull ImageButton tvCatalogBack,
      @NonNull ImageButton tvCatalogSearch, @NonNull TextView tvCatalogTitle,
      @NonNull LinearLayout tvCatalogToolbar, @NonNull TextView tvCategoryStatus) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.btnBannerDetails = btnBannerDetails;
    this.btnBannerFavorite = btnBannerFavorite;
    this.btnBannerPlay = btnBannerPlay;
    this.btnCatalogFilter = btnCatalogFilter;
    this.dotsContainer = dotsContainer;
    this.homeAppBar = homeAppBar;
    this.ivBanner = ivBanner;
    this.ivBannerBackdrop = ivBannerBackdrop;
    this.progressBar = progressBar;
    this.rvCategoryGrid = rvCategoryGrid;
    this.rvSections = rvSections;
    this.tabContainer = tabContainer;
    this.tabScrollView = tabScrollView;
    this.topDarkCards = topDarkCards;
    this.tvBannerEyebrow = tvBannerEyebrow;
    this.tvBannerMeta = tvBannerMeta;
    this.tvBannerSynopsis = tvBannerSynopsis;
    this.tvBannerTitle = tvBannerTitle;
    this.tvCatalogBack = tvCatalogBack;
    this.tvCatalogSearch = tvCatalogSearch;
    this.tvCatalogTitle = tvCatalogTitle;
    this.tvCatalogToolbar = tvCatalogToolbar;
    this.tvCategoryStatus = tvCategoryStatus;
  }

  /**
   * Overrides the View return type of ViewBinding with CoordinatorLayout, so callers can use the
   * root without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for no parent and no attach. The caller adds getRoot to a container later if
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. When parent is given, it only supplies
    // layout params for the root, so the inflater returns the root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent; attachToParent true with a null parent throws
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching, so when a lookup returns null the break leaves id
    // at that view. For example, if bannerContainer through homeAppBar all exist and ivBanner is
    // missing, the exception names ivBanner and the remaining sixteen ids are never searched.
    missingId: {
      id = R.id.bannerContainer;
      // findChildViewById returns its result as the declared type. An id that matches a view of
      // another class throws ClassCastException instead of returning null.
      MaterialCardView bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btnBannerDetails;
      TextView btnBannerDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerDetails == null) {
        break missingId;
      }

      id = R.id.btnBannerFavorite;
      TextView btnBannerFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerFavorite == null) {
        break missingId;
      }

      id = R.id.btnBannerPlay;
      TextView btnBannerPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnBannerPlay == null) {
        break missingId;
      }

      id = R.id.btnCatalogFilter;
      TextView btnCatalogFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalogFilter == null) {
        break missingId;
      }

      id = R.id.dotsContainer;
      LinearLayout dotsContainer = ViewBindings.findChildViewById(rootView, id);
      if (dotsContainer == null) {
        break missingId;
      }

      id = R.id.homeAppBar;
      AppBarLayout homeAppBar = ViewBindings.findChildViewById(rootView, id);
      if (homeAppBar == null) {
        break missingId;
      }

      id = R.id.ivBanner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.ivBannerBackdrop;
      ImageView ivBannerBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerBackdrop == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvCategoryGrid;
      RecyclerView rvCategoryGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryGrid == null) {
        break missingId;
      }

      id = R.id.rvSections;
      // R.id.rvSections and R.id.progressBar are also used by ActivityStreamingHubBinding. Each
      // lookup searches only beneath the rootView passed in, so the two layouts do not clash.
      HomeRailsRecyclerView rvSections = ViewBindings.findChildViewById(rootView, id);
      if (rvSections == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabScrollView;
      HorizontalScrollView tabScrollView = ViewBindings.findChildViewById(rootView, id);
      if (tabScrollView == null) {
        break missingId;
      }

      id = R.id.topDarkCards;
      LinearLayout topDarkCards = ViewBindings.findChildViewById(rootView, id);
      if (topDarkCards == null) {
        break missingId;
      }

      id = R.id.tvBannerEyebrow;
      TextView tvBannerEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerEyebrow == null) {
        break missingId;
      }

      id = R.id.tvBannerMeta;
      TextView tvBannerMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerMeta == null) {
        break missingId;
      }

      id = R.id.tvBannerSynopsis;
      TextView tvBannerSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerSynopsis == null) {
        break missingId;
      }

      id = R.id.tvBannerTitle;
      TextView tvBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerTitle == null) {
        break missingId;
      }

      id = R.id.tvCatalogBack;
      ImageButton tvCatalogBack = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogBack == null) {
        break missingId;
      }

      id = R.id.tvCatalogSearch;
      ImageButton tvCatalogSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogSearch == null) {
        break missingId;
      }

      id = R.id.tvCatalogTitle;
      TextView tvCatalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogTitle == null) {
        break missingId;
      }

      id = R.id.tvCatalogToolbar;
      LinearLayout tvCatalogToolbar = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogToolbar == null) {
        break missingId;
      }

      // Last of the twenty-four checks. Control reaches the constructor only when this one passes.
      id = R.id.tvCategoryStatus;
      TextView tvCategoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryStatus == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a CoordinatorLayout throws
      // ClassCastException even after every child was found.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, bannerContainer,
          btnBannerDetails, btnBannerFavorite, btnBannerPlay, btnCatalogFilter, dotsContainer,
          homeAppBar, ivBanner, ivBannerBackdrop, progressBar, rvCategoryGrid, rvSections,
          tabContainer, tabScrollView, topDarkCards, tvBannerEyebrow, tvBannerMeta,
          tvBannerSynopsis, tvBannerTitle, tvCatalogBack, tvCatalogSearch, tvCatalogTitle,
          tvCatalogToolbar, tvCategoryStatus);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name string for the message, for example naming ivBanner in the case above.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers get either a full binding or an exception,
    // never a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
