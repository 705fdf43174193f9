/*
 * Binds the fragment_content_hub layout, a LinearLayout root with five required child views
 * exposed as final fields. inflate creates the tree and defers to bind, which checks each view in
 * turn. bind either returns a complete binding or throws; it never returns a partial one.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class FragmentContentHubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnHubBack;

  @NonNull
  public final TextView btnHubFilter;

  @NonNull
  public final ImageButton btnHubTopRight;

  @NonNull
  public final RecyclerView hubRecyclerView;

  @NonNull
  public final ImageView ivHubBrand;

  /**
   * Only bind calls this, after confirming that all five views exist.
   */
  private FragmentContentHubBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnHubBack, @NonNull TextView btnHubFilter,
      @NonNull ImageButton btnHubTopRight, @NonNull RecyclerView hubRecyclerView,
      @NonNull ImageView ivHubBrand) {
    this.rootView = rootView;
    this.btnHubBack = btnHubBack;
    this.btnHubFilter = btnHubFilter;
    this.btnHubTopRight = btnHubTopRight;
    this.hubRecyclerView = hubRecyclerView;
    this.ivHubBrand = ivHubBrand;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContentHubBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContentHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens here rather than in the inflater. Passing attachToParent true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_content_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContentHubBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order. The first null breaks out with id still naming that view, so
    // later views are never checked.
    missingId: {
      id = R.id.btnHubBack;
      ImageButton btnHubBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHubBack == null) {
        break missingId;
      }

      id = R.id.btnHubFilter;
      TextView btnHubFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnHubFilter == null) {
        break missingId;
      }

      id = R.id.btnHubTopRight;
      ImageButton btnHubTopRight = ViewBindings.findChildViewById(rootView, id);
      if (btnHubTopRight == null) {
        break missingId;
      }

      id = R.id.hubRecyclerView;
      RecyclerView hubRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hubRecyclerView == null) {
        break missingId;
      }

      id = R.id.ivHubBrand;
      ImageView ivHubBrand = ViewBindings.findChildViewById(rootView, id);
      if (ivHubBrand == null) {
        break missingId;
      }

      // The root itself is not looked up; the cast throws ClassCastException if it is not a
      // LinearLayout.
      return new FragmentContentHubBinding((LinearLayout) rootView, btnHubBack, btnHubFilter,
          btnHubTopRight, hubRecyclerView, ivHubBrand);
    }
    // getResourceName gives the full resource name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
