/*
 * Gives typed access to the views of the hub header: an accent view, a hero artwork view, and a
 * title and subtitle. inflate always inflates detached, adds the root to the parent only on
 * request, and then delegates to bind. bind looks up the four children in a fixed order and stops
 * at the first one that is absent, throwing NullPointerException with that view's resource name.
 * The FrameLayout root is kept only for getRoot and is not exposed as a separate field.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;
import com.zalrevan.app.ui.hub.MenuArtworkView;

/** Cabecera del Hub con arte y texto. */
public final class ItemHubHeaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final View hubTitleAccent;

    @NonNull
    public final MenuArtworkView ivHubHero;

    @NonNull
    public final TextView tvHubSubtitle;

    @NonNull
    public final TextView tvHubTitle;

    /**
     * Reachable only from bind, so each instance holds four non-null children and the FrameLayout
     * root.
     */
    private ItemHubHeaderBinding(
            @NonNull FrameLayout rootView,
            @NonNull View hubTitleAccent,
            @NonNull MenuArtworkView ivHubHero,
            @NonNull TextView tvHubSubtitle,
            @NonNull TextView tvHubTitle
    ) {
        this.rootView = rootView;
        this.hubTitleAccent = hubTitleAccent;
        this.ivHubHero = ivHubHero;
        this.tvHubSubtitle = tvHubSubtitle;
        this.tvHubTitle = tvHubTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHubHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the header is returned unattached and without
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemHubHeaderBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Always inflates with false and adds the root separately, so both branches give bind the
        // same root; attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.item_hub_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemHubHeaderBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id is updated before each lookup so that a break leaves it naming the absent view for
        // the message after the block.
        missingId: {
            id = R.id.hubTitleAccent;
            View hubTitleAccent = ViewBindings.findChildViewById(rootView, id);
            if (hubTitleAccent == null) {
                break missingId;
            }

            id = R.id.ivHubHero;
            MenuArtworkView ivHubHero = ViewBindings.findChildViewById(rootView, id);
            if (ivHubHero == null) {
                break missingId;
            }

            id = R.id.tvHubSubtitle;
            TextView tvHubSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvHubSubtitle == null) {
                break missingId;
            }

            id = R.id.tvHubTitle;
            TextView tvHubTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvHubTitle == null) {
                break missingId;
            }

            // The root is cast only after all four lookups succeed, so a missing child is reported
            // before a root of the wrong type would be, which raises ClassCastException.
            return new ItemHubHeaderBinding((FrameLayout) rootView, hubTitleAccent, ivHubHero,
                    tvHubSubtitle, tvHubTitle);
        }
        // The numeric ID is turned into its resource name so the error names the view that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
