/*
 * Binds the streaming provider card layout to typed fields: a brand logo image, a description
 * text, and the card itself. The inflate overloads inflate detached, optionally add the root to
 * the parent, and pass it to bind. bind checks the logo, casts the root to serve as cardHub, then
 * checks the description. The first missing child raises NullPointerException with its resource
 * name.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrevan.app.R;

/** Tarjeta de plataforma streaming. */
public final class ItemStreamingHubBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * The logo must be an AppCompatImageView in the layout; bind returns it without casting, so a
     * different view type under this ID would fail when the value is assigned.
     */
    @NonNull
    public final AppCompatImageView brandLogoReal;

    @NonNull
    public final MaterialCardView cardHub;

    @NonNull
    public final TextView tvProviderDescription;

    /**
     * Only bind constructs this, so all three references are non-null, and cardHub is the same
     * object as rootView.
     */
    private ItemStreamingHubBinding(
            @NonNull MaterialCardView rootView,
            @NonNull AppCompatImageView brandLogoReal,
            @NonNull MaterialCardView cardHub,
            @NonNull TextView tvProviderDescription
    ) {
        this.rootView = rootView;
        this.brandLogoReal = brandLogoReal;
        this.cardHub = cardHub;
        this.tvProviderDescription = tvProviderDescription;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStreamingHubBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStreamingHubBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The root is always inflated unattached and added afterward only on request; a true
        // attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.item_streaming_hub, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStreamingHubBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // The labeled block lets a failed lookup skip to the throw with id still set to the
        // missing view's ID.
        missingId: {
            id = R.id.brandLogoReal;
            AppCompatImageView brandLogoReal = ViewBindings.findChildViewById(rootView, id);
            if (brandLogoReal == null) {
                break missingId;
            }

            // The cast sits between the two lookups, so a missing logo is reported before a root
            // of the wrong type, but a root of the wrong type fails before the description is
            // checked.
            MaterialCardView cardHub = (MaterialCardView) rootView;

            id = R.id.tvProviderDescription;
            TextView tvProviderDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvProviderDescription == null) {
                break missingId;
            }

            return new ItemStreamingHubBinding((MaterialCardView) rootView, brandLogoReal, cardHub,
                    tvProviderDescription);
        }
        // The numeric ID is converted to its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
