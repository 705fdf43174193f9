/*
 * Binds the views of the activity_main layout, whose root is a DrawerLayout, to final fields.
 * inflate hands the inflated root to bind, which finds each child by id in a fixed order and
 * builds the binding only when every one is present. The drawerLayout field is not a child lookup:
 * it is the root itself, so drawerLayout and getRoot always return the same object.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigationrail.NavigationRailView;
import com.zalrevan.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same instance as drawerLayout; both come from the one view passed to bind.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final NavigationRailView bottomNav;

  @NonNull
  public final AppCompatButton btnContentRequest;

  @NonNull
  public final AppCompatButton btnSupport;

  @NonNull
  public final ImageView drawerBrand;

  @NonNull
  public final ImageButton drawerCloseButton;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerPanel;

  @NonNull
  public final RecyclerView drawerRecyclerView;

  @NonNull
  public final ImageButton drawerSearchButton;

  @NonNull
  public final ImageButton drawerSettingsButton;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView tvBrand;

  /**
   * Arguments are matched only by position. Three ImageButtons, two ImageViews, two
   * AppCompatButtons and the two DrawerLayout slots share types, so a swapped pair compiles
   * unnoticed.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull NavigationRailView bottomNav,
      @NonNull AppCompatButton btnContentRequest, @NonNull AppCompatButton btnSupport,
      @NonNull ImageView drawerBrand, @NonNull ImageButton drawerCloseButton,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout drawerPanel,
      @NonNull RecyclerView drawerRecyclerView, @NonNull ImageButton drawerSearchButton,
      @NonNull ImageButton drawerSettingsButton, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView tvBrand) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnContentRequest = btnContentRequest;
    this.btnSupport = btnSupport;
    this.drawerBrand = drawerBrand;
    this.drawerCloseButton = drawerCloseButton;
    this.drawerLayout = drawerLayout;
    this.drawerPanel = drawerPanel;
    this.drawerRecyclerView = drawerRecyclerView;
    this.drawerSearchButton = drawerSearchButton;
    this.drawerSettingsButton = drawerSettingsButton;
    this.fragmentContainer = fragmentContainer;
    this.tvBrand = tvBrand;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, so it returns the layout root, which bind needs. Attaching
   * is then done by hand and needs a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id always holds the id being looked up, so a break leaves it naming the first missing child.
   * Eleven ids are looked up; the drawer layout is not.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottomNav;
      NavigationRailView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnContentRequest;
      AppCompatButton btnContentRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnContentRequest == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      AppCompatButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.drawerBrand;
      ImageView drawerBrand = ViewBindings.findChildViewById(rootView, id);
      if (drawerBrand == null) {
        break missingId;
      }

      id = R.id.drawerCloseButton;
      ImageButton drawerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerCloseButton == null) {
        break missingId;
      }

      // The drawer layout is the root view itself.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // The DrawerLayout cast just above has already run, so a root of another class fails with
      // ClassCastException after only the first five lookups. A missing view among those five is
      // still reported first.
      id = R.id.drawerPanel;
      LinearLayout drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawerRecyclerView;
      RecyclerView drawerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerRecyclerView == null) {
        break missingId;
      }

      id = R.id.drawerSearchButton;
      ImageButton drawerSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerSearchButton == null) {
        break missingId;
      }

      id = R.id.drawerSettingsButton;
      ImageButton drawerSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettingsButton == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.tvBrand;
      ImageView tvBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvBrand == null) {
        break missingId;
      }

      // This cast repeats the earlier one on the same object, so it cannot fail once that one has
      // passed.
      return new ActivityMainBinding((DrawerLayout) rootView, bottomNav, btnContentRequest,
          btnSupport, drawerBrand, drawerCloseButton, drawerLayout, drawerPanel, drawerRecyclerView,
          drawerSearchButton, drawerSettingsButton, fragmentContainer, tvBrand);
    }
    // Example: if drawerSearchButton is absent, the lookups before it succeed and id holds
    // R.id.drawerSearchButton. The three later lookups are skipped, and the NullPointerException
    // message carries its full package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
