/*
 * Binds the splash screen's layout to typed references for a fallback logo, a progress bar, a
 * media3 PlayerView, a skip text and a curtain FrameLayout, all under a FrameLayout root. inflate
 * builds the tree and passes it to bind. bind finds all five children before the private
 * constructor stores them, so a binding never holds a null view.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivOpeningFallbackLogo;

  @NonNull
  public final ProgressBar pbOpeningSession;

  @NonNull
  public final PlayerView splashPlayer;

  @NonNull
  public final TextView tvSkipOpening;

  /**
   * This view has the same type as the root but is a separate child found by its own id; getRoot,
   * not this field, returns the top of the tree.
   */
  @NonNull
  public final FrameLayout vOpeningCurtain;

  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivOpeningFallbackLogo, @NonNull ProgressBar pbOpeningSession,
      @NonNull PlayerView splashPlayer, @NonNull TextView tvSkipOpening,
      @NonNull FrameLayout vOpeningCurtain) {
    this.rootView = rootView;
    this.ivOpeningFallbackLogo = ivOpeningFallbackLogo;
    this.pbOpeningSession = pbOpeningSession;
    this.splashPlayer = splashPlayer;
    this.tvSkipOpening = tvSkipOpening;
    this.vOpeningCurtain = vOpeningCurtain;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root that the caller must place, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never done by the inflater; a non-null parent only provides layout params, and
    // a true flag with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // The five lookups run from ivOpeningFallbackLogo to vOpeningCurtain. If two views are
    // missing, the first in this order is the one reported.
    missingId: {
      id = R.id.ivOpeningFallbackLogo;
      ImageView ivOpeningFallbackLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivOpeningFallbackLogo == null) {
        break missingId;
      }

      id = R.id.pbOpeningSession;
      ProgressBar pbOpeningSession = ViewBindings.findChildViewById(rootView, id);
      if (pbOpeningSession == null) {
        break missingId;
      }

      id = R.id.splashPlayer;
      PlayerView splashPlayer = ViewBindings.findChildViewById(rootView, id);
      if (splashPlayer == null) {
        break missingId;
      }

      id = R.id.tvSkipOpening;
      TextView tvSkipOpening = ViewBindings.findChildViewById(rootView, id);
      if (tvSkipOpening == null) {
        break missingId;
      }

      id = R.id.vOpeningCurtain;
      FrameLayout vOpeningCurtain = ViewBindings.findChildViewById(rootView, id);
      if (vOpeningCurtain == null) {
        break missingId;
      }

      // The cast to FrameLayout runs only after every child is found; a root of another type
      // throws ClassCastException.
      return new ActivitySplashBinding((FrameLayout) rootView, ivOpeningFallbackLogo,
          pbOpeningSession, splashPlayer, tvSkipOpening, vOpeningCurtain);
    }
    // For example, if the player view is absent, the message ends in ":id/splashPlayer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
