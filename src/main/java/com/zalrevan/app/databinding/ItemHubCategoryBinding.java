/*
 * Holds direct references to the views of the hub category card so callers never repeat lookups.
 * Both inflate overloads inflate the layout detached, optionally add the root to the parent, and
 * then hand the root to bind, which is also the entry point for a view that has already been
 * inflated. bind fetches each required child by ID and builds the binding only if every lookup
 * succeeds. Otherwise it throws NullPointerException naming the first missing ID. The root card is
 * stored twice, as rootView and as hubCard, so both names refer to the same view.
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

/** Item de categoría en la pantalla de Hub. */
public final class ItemHubCategoryBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind assigns the same cast root to hubCard, so this and hubCard are one
     * object.
     */
    @NonNull
    private final MaterialCardView rootView;

    /**
     * bind sets this to the root view itself rather than searching for a child, so changing its
     * styling changes the whole item.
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
     * Only bind calls this, after every lookup has succeeded, so no field of an existing binding
     * is ever null.
     */
    private ItemHubCategoryBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView hubCard,
            @NonNull View hubCardAccent,
            @NonNull MenuArtworkView ivHubCardArt,
            @NonNull ImageView ivHubCardChevron,
            @NonNull MenuArtworkView ivHubCardIcon,
            @NonNull TextView tvHubCardSubtitle,
            @NonNull TextView tvHubCardTitle
    ) {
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
    public static ItemHubCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater cannot build layout params for the root from the parent's
        // type, so the item gets them only once it is added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHubCategoryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with false still lets the parent supply layout params but defers the add, so
        // bind always receives the same root; when attachToParent is true, parent must be non-null
        // for addView.
        View root = inflater.inflate(R.layout.item_hub_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHubCategoryBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the ID that
        // was not found, so the single throw below reports it; if ivHubCardIcon is absent, id
        // equals R.id.ivHubCardIcon at the break.
        missingId: {
            // This cast runs before any lookup, so a root that is not a MaterialCardView fails
            // with ClassCastException rather than the missing-view error.
            MaterialCardView hubCard = (MaterialCardView) rootView;

            id = R.id.hubCardAccent;
            View hubCardAccent = ViewBindings.findChildViewById(rootView, id);
            if (hubCardAccent == null) {
                break missingId;
            }

            id = R.id.ivHubCardArt;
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

            return new ItemHubCategoryBinding((MaterialCardView) rootView, hubCard, hubCardAccent,
                    ivHubCardArt, ivHubCardChevron, ivHubCardIcon, tvHubCardSubtitle, tvHubCardTitle);
        }
        // getResourceName turns the integer ID into its full resource name so the message
        // identifies the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
