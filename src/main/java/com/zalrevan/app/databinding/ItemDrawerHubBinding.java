/*
 * Gives typed access to the views of the R.layout.item_drawer_hub card. inflate creates the card
 * and bind fills the fields. The root card is exposed twice, as getRoot and as hubCard, while the
 * other six fields are children found by ID. bind throws on the first child that is missing, so an
 * instance always has every field set.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;
import com.zalrevan.app.ui.hub.MenuArtworkView;

/**
 * The constructor is private, so instances come only from bind or inflate.
 */
public final class ItemDrawerHubBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object that getRoot returns; changing one changes the other.
   */
  @NonNull
  public final MaterialCardView hubCard;

  @NonNull
  public final View hubCardAccent;

  @NonNull
  public final MenuArtworkView ivHubCardArt;

  @NonNull
  public final ImageView ivHubCardChevron;

  @NonNull
  public final MenuArtworkView ivHubCardIcon;

  @NonNull
  public final TextView tvHubCardSubtitle;

  @NonNull
  public final TextView tvHubCardTitle;

  /**
   * Stores the references without checking them, relying on bind to have rejected any missing
   * view.
   */
  private ItemDrawerHubBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView hubCard,
      @NonNull View hubCardAccent, @NonNull MenuArtworkView ivHubCardArt,
      @NonNull ImageView ivHubCardChevron, @NonNull MenuArtworkView ivHubCardIcon,
      @NonNull TextView tvHubCardSubtitle, @NonNull TextView tvHubCardTitle) {
    this.rootView = rootView;
    this.hubCard = hubCard;
    this.hubCardAccent = hubCardAccent;
    this.ivHubCardArt = ivHubCardArt;
    this.ivHubCardChevron = ivHubCardChevron;
    this.ivHubCardIcon = ivHubCardIcon;
    this.tvHubCardSubtitle = tvHubCardSubtitle;
    this.tvHubCardTitle = tvHubCardTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerHubBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only uses parent for layout parameters; when attachToParent is true, parent
    // must not be null, because addView is called on it.
    View root = inflater.inflate(R.layout.item_drawer_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerHubBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root card itself is the hub card.
      MaterialCardView hubCard = (MaterialCardView) rootView;

      // Each lookup sets id first, so after a break, the message names the first missing view in
      // this order.
      id = R.id.hubCardAccent;
      View hubCardAccent = ViewBindings.findChildViewById(rootView, id);
      if (hubCardAccent == null) {
        break missingId;
      }

      id = R.id.ivHubCardArt;
      // ivHubCardArt and ivHubCardIcon are both MenuArtworkView; if the view found under either ID
      // is of another type, the assignment fails with ClassCastException, not the missing-view
      // error.
      MenuArtworkView ivHubCardArt = ViewBindings.findChildViewById(rootView, id);
      if (ivHubCardArt == null) {
        break missingId;
      }

      id = R.id.ivHubCardChevron;
      ImageView ivHubCardChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivHubCardChevron == null) {
        break missingId;
      }

      id = R.id.ivHubCardIcon;
      MenuArtworkView ivHubCardIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHubCardIcon == null) {
        break missingId;
      }

      id = R.id.tvHubCardSubtitle;
      TextView tvHubCardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHubCardSubtitle == null) {
        break missingId;
      }

      id = R.id.tvHubCardTitle;
      TextView tvHubCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHubCardTitle == null) {
        break missingId;
      }

      // rootView and hubCard are the same card, passed in twice.
      return new ItemDrawerHubBinding((MaterialCardView) rootView, hubCard, hubCardAccent,
          ivHubCardArt, ivHubCardChevron, ivHubCardIcon, tvHubCardSubtitle, tvHubCardTitle);
    }
    // The numeric ID is turned into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
