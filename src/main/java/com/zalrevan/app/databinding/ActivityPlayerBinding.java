/*
 * Gives the video player screen one object holding thirty-five named views plus the root, so
 * playback code can reach controls, overlays, seek bars and the media PlayerView without its own
 * lookups. inflate builds R.layout.activity_player and passes the root to bind, or bind is called
 * on an existing root. bind resolves thirty-four ids in a fixed order inside a labelled block. One
 * missing view ends the block and produces a NullPointerException naming that id, so a binding is
 * only ever returned with every field set. The root FrameLayout is exposed twice, through
 * getRoot() and as playerRoot.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrevan.app.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. bind casts the given root to FrameLayout, so
   * a root of another type throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Several btn-named fields (btnEpisodes, btnQuality, btnSkipIntro, btnSpeed, btnVersions) are
   * bound as TextView, not ImageButton, so they offer the TextView API such as setText rather than
   * image methods.
   */
  @NonNull
  public final TextView btnEpisodes;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnLock;

  @NonNull
  public final ImageButton btnNextEpisode;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPlayerBack;

  @NonNull
  public final ImageButton btnPrevEpisode;

  @NonNull
  public final TextView btnQuality;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final ImageButton btnRotate;

  @NonNull
  public final ImageButton btnScreenMirror;

  @NonNull
  public final TextView btnSkipIntro;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final ImageButton btnUnlock;

  @NonNull
  public final TextView btnVersions;

  @NonNull
  public final ImageButton btnVolume;

  @NonNull
  public final LinearLayout centerControls;

  @NonNull
  public final LinearLayout controlsOverlay;

  @NonNull
  public final LinearLayout feedbackForward;

  @NonNull
  public final LinearLayout feedbackRewind;

  @NonNull
  public final FrameLayout lockOverlay;

  /**
   * Route-selection button from androidx.mediarouter. Like every other field it is required, so
   * bind fails if the layout lacks its id.
   */
  @NonNull
  public final MediaRouteButton mediaRouteButton;

  /**
   * Not looked up by id: bind assigns the root view itself, so playerRoot and getRoot() return the
   * same FrameLayout.
   */
  @NonNull
  public final FrameLayout playerRoot;

  /**
   * Media3 PlayerView; the binding only stores the reference and attaches no player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressLoading;

  /**
   * seekBar and seekBarVolume are separate SeekBars under different ids. Nothing here sets their
   * ranges or listeners; that is left to the caller.
   */
  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final SeekBar seekBarVolume;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Declared as plain View, so any view type under this id is accepted without a cast failure.
   */
  @NonNull
  public final View touchInterceptor;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvForwardFeedback;

  @NonNull
  public final TextView tvPlayerTitle;

  @NonNull
  public final TextView tvRemoteHint;

  @NonNull
  public final TextView tvRewindFeedback;

  /**
   * Only bind calls this private constructor. Many parameters share a type, such as the eleven
   * ImageButtons, so two swapped arguments would still compile while binding the wrong views. The
   * call in bind must follow this exact parameter order.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull TextView btnEpisodes, @NonNull ImageButton btnForward, @NonNull ImageButton btnLock,
      @NonNull ImageButton btnNextEpisode, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPlayerBack, @NonNull ImageButton btnPrevEpisode,
      @NonNull TextView btnQuality, @NonNull ImageButton btnRewind, @NonNull ImageButton btnRotate,
      @NonNull ImageButton btnScreenMirror, @NonNull TextView btnSkipIntro,
      @NonNull TextView btnSpeed, @NonNull ImageButton btnUnlock, @NonNull TextView btnVersions,
      @NonNull ImageButton btnVolume, @NonNull LinearLayout centerControls,
      @NonNull LinearLayout controlsOverlay, @NonNull LinearLayout feedbackForward,
      @NonNull LinearLayout feedbackRewind, @NonNull FrameLayout lockOverlay,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull FrameLayout playerRoot,
      @NonNull PlayerView playerView, @NonNull ProgressBar progressLoading,
      @NonNull SeekBar seekBar, @NonNull SeekBar seekBarVolume, @NonNull LinearLayout topBar,
      @NonNull View touchInterceptor, @NonNull TextView tvCurrentTime,
      @NonNull TextView tvDuration, @NonNull TextView tvForwardFeedback,
      @NonNull TextView tvPlayerTitle, @NonNull TextView tvRemoteHint,
      @NonNull TextView tvRewindFeedback) {
    // All fields are final and set once here, so a binding never switches to other views during
    // its life.
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnEpisodes = btnEpisodes;
    this.btnForward = btnForward;
    this.btnLock = btnLock;
    this.btnNextEpisode = btnNextEpisode;
    this.btnPlayPause = btnPlayPause;
    this.btnPlayerBack = btnPlayerBack;
    this.btnPrevEpisode = btnPrevEpisode;
    this.btnQuality = btnQuality;
    this.btnRewind = btnRewind;
    this.btnRotate = btnRotate;
    this.btnScreenMirror = btnScreenMirror;
    this.btnSkipIntro = btnSkipIntro;
    this.btnSpeed = btnSpeed;
    this.btnUnlock = btnUnlock;
    this.btnVersions = btnVersions;
    this.btnVolume = btnVolume;
    this.centerControls = centerControls;
    this.controlsOverlay = controlsOverlay;
    this.feedbackForward = feedbackForward;
    this.feedbackRewind = feedbackRewind;
    this.lockOverlay = lockOverlay;
    this.mediaRouteButton = mediaRouteButton;
    this.playerRoot = playerRoot;
    this.playerView = playerView;
    this.progressLoading = progressLoading;
    this.seekBar = seekBar;
    this.seekBarVolume = seekBarVolume;
    this.topBar = topBar;
    this.touchInterceptor = touchInterceptor;
    this.tvCurrentTime = tvCurrentTime;
    this.tvDuration = tvDuration;
    this.tvForwardFeedback = tvForwardFeedback;
    this.tvPlayerTitle = tvPlayerTitle;
    this.tvRemoteHint = tvRemoteHint;
    this.tvRewindFeedback = tvRewindFeedback;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no parent-based layout params and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so inflate returns the new FrameLayout root itself. parent
    // still shapes its layout params, and attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws only after root has already been added
    // to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup. After a break it still holds the id that returned null,
    // which the error message relies on.
    int id;
    // Each failed lookup breaks out of this block, skipping the return. Lookups run in the order
    // written, so if both btnLock and tvDuration are missing, the exception names the btnLock id.
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnEpisodes;
      TextView btnEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (btnEpisodes == null) {
        break missingId;
      }

      id = R.id.btnForward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnLock;
      ImageButton btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnNextEpisode;
      ImageButton btnNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnNextEpisode == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPlayerBack;
      ImageButton btnPlayerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerBack == null) {
        break missingId;
      }

      id = R.id.btnPrevEpisode;
      ImageButton btnPrevEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevEpisode == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      TextView btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btnRotate;
      ImageButton btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.btnScreenMirror;
      ImageButton btnScreenMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenMirror == null) {
        break missingId;
      }

      id = R.id.btnSkipIntro;
      TextView btnSkipIntro = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipIntro == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      ImageButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.btnVersions;
      TextView btnVersions = ViewBindings.findChildViewById(rootView, id);
      if (btnVersions == null) {
        break missingId;
      }

      id = R.id.btnVolume;
      ImageButton btnVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnVolume == null) {
        break missingId;
      }

      id = R.id.centerControls;
      LinearLayout centerControls = ViewBindings.findChildViewById(rootView, id);
      if (centerControls == null) {
        break missingId;
      }

      id = R.id.controlsOverlay;
      LinearLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.feedbackForward;
      LinearLayout feedbackForward = ViewBindings.findChildViewById(rootView, id);
      if (feedbackForward == null) {
        break missingId;
      }

      id = R.id.feedbackRewind;
      LinearLayout feedbackRewind = ViewBindings.findChildViewById(rootView, id);
      if (feedbackRewind == null) {
        break missingId;
      }

      id = R.id.lockOverlay;
      FrameLayout lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.mediaRouteButton;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      // No lookup and no id change here: the root is cast directly, so this step cannot break out
      // of the block.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressLoading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekBarVolume;
      SeekBar seekBarVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekBarVolume == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.touchInterceptor;
      View touchInterceptor = ViewBindings.findChildViewById(rootView, id);
      if (touchInterceptor == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvForwardFeedback;
      TextView tvForwardFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvForwardFeedback == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      id = R.id.tvRemoteHint;
      TextView tvRemoteHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRemoteHint == null) {
        break missingId;
      }

      id = R.id.tvRewindFeedback;
      TextView tvRewindFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvRewindFeedback == null) {
        break missingId;
      }

      // Reached only after all thirty-four lookups succeeded. rootView is passed twice, once as
      // the private root and once as playerRoot.
      return new ActivityPlayerBinding((FrameLayout) rootView, bottomBar, btnEpisodes, btnForward,
          btnLock, btnNextEpisode, btnPlayPause, btnPlayerBack, btnPrevEpisode, btnQuality,
          btnRewind, btnRotate, btnScreenMirror, btnSkipIntro, btnSpeed, btnUnlock, btnVersions,
          btnVolume, centerControls, controlsOverlay, feedbackForward, feedbackRewind, lockOverlay,
          mediaRouteButton, playerRoot, playerView, progressLoading, seekBar, seekBarVolume, topBar,
          touchInterceptor, tvCurrentTime, tvDuration, tvForwardFeedback, tvPlayerTitle,
          tvRemoteHint, tvRewindFeedback);
    }
    // Turns the failing numeric id into its resource name, of the form package:id/name, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always surfaces as this exception rather than as a null field, so code
    // holding a binding never needs null checks on its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
