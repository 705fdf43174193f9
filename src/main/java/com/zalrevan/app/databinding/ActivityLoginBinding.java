/*
 * Binds the views of the activity_login layout, whose root must be a ConstraintLayout, to final
 * fields. inflate inflates the layout and passes its root to bind. bind looks up each of the
 * fifteen children by id in a fixed order and builds an instance only when none is missing;
 * otherwise it throws, naming the first absent id. Every public field of a returned binding is
 * therefore non-null.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalrevan.app.R;

/**
 * All fields are final and assigned once in the constructor, so a binding never points at
 * different views later.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The view handed to bind, cast, and returned by getRoot; unlike the public fields it is not
   * found by id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCreateAccount;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnQrLogin;

  @NonNull
  public final MaterialButton btnRecoverPassword;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final Guideline loginGuide;

  @NonNull
  public final LinearLayout loginPanel;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final ImageView tvAppName;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvLoginMode;

  @NonNull
  public final TextView tvPreparation;

  /**
   * Arguments are matched by position only. Four MaterialButtons, two TextInputEditTexts, two
   * TextInputLayouts and three TextViews share types, so a swapped pair compiles and binds the
   * wrong view.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCreateAccount, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnQrLogin, @NonNull MaterialButton btnRecoverPassword,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername,
      @NonNull Guideline loginGuide, @NonNull LinearLayout loginPanel,
      @NonNull ProgressBar progressLogin, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUsername, @NonNull ImageView tvAppName, @NonNull TextView tvError,
      @NonNull TextView tvLoginMode, @NonNull TextView tvPreparation) {
    this.rootView = rootView;
    this.btnCreateAccount = btnCreateAccount;
    this.btnLogin = btnLogin;
    this.btnQrLogin = btnQrLogin;
    this.btnRecoverPassword = btnRecoverPassword;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.loginGuide = loginGuide;
    this.loginPanel = loginPanel;
    this.progressLogin = progressLogin;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvAppName = tvAppName;
    this.tvError = tvError;
    this.tvLoginMode = tvLoginMode;
    this.tvPreparation = tvPreparation;
  }

  /**
   * Returns the root typed as ConstraintLayout, the narrower type ViewBinding permits.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root's layout attributes are not applied.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation itself never attaches, so the returned view is the layout root and the parent only
   * shapes its layout parameters. With attachToParent true the root is added afterwards, which
   * requires a non-null parent.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stores each id in id before its lookup, so on a null result the break leaves id pointing at
   * the first missing view. The labeled block's return is reached only after all fifteen lookups
   * succeed.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnCreateAccount;
      MaterialButton btnCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateAccount == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnQrLogin;
      MaterialButton btnQrLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnQrLogin == null) {
        break missingId;
      }

      id = R.id.btnRecoverPassword;
      MaterialButton btnRecoverPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoverPassword == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      // A Guideline is looked up like any other view and is equally required.
      id = R.id.loginGuide;
      Guideline loginGuide = ViewBindings.findChildViewById(rootView, id);
      if (loginGuide == null) {
        break missingId;
      }

      id = R.id.loginPanel;
      LinearLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.progressLogin;
      ProgressBar progressLogin = ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      ImageView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvLoginMode;
      TextView tvLoginMode = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginMode == null) {
        break missingId;
      }

      id = R.id.tvPreparation;
      TextView tvPreparation = ViewBindings.findChildViewById(rootView, id);
      if (tvPreparation == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a ConstraintLayout gets past every lookup
      // before failing here with ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnCreateAccount, btnLogin,
          btnQrLogin, btnRecoverPassword, etPassword, etUsername, loginGuide, loginPanel,
          progressLogin, tilPassword, tilUsername, tvAppName, tvError, tvLoginMode, tvPreparation);
    }
    // Example: if only tilUsername is missing, the lookups through tilPassword succeed and id
    // still holds R.id.tilUsername. The four lookups after it never run, and the message names
    // that id by its full package:id/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
