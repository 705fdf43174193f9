/*
 * Binds the registration screen's layout, rooted at a NestedScrollView, to typed references for
 * fourteen children: four buttons, six text inputs, a progress bar, a status text and two
 * LinearLayout sections. inflate builds the tree and hands its root to bind. bind finds every
 * child by id before the private constructor stores them, so building either yields a full set of
 * non-null views or throws. A caller keeps one instance per inflated tree and reads its public
 * final fields.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zalrevan.app.R;

/**
 * Instances are immutable; each field points at the view that was found once in bind, and later
 * changes to the tree do not update these references.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnResend;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPasswordConfirm;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final ProgressBar progress;

  /**
   * The two sections are bound as containers, so a caller can act on a whole group, such as
   * setting its visibility, without touching each child inside.
   */
  @NonNull
  public final LinearLayout registerFields;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final LinearLayout verificationFields;

  /**
   * The arguments must stay in the same order as the call in bind. Six of them share the
   * TextInputEditText type, so swapping two would still compile and would bind the wrong input to
   * a field.
   */
  private ActivityRegisterBinding(@NonNull NestedScrollView rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnRegister,
      @NonNull MaterialButton btnResend, @NonNull MaterialButton btnVerify,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etName, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPasswordConfirm, @NonNull TextInputEditText etPhone,
      @NonNull ProgressBar progress, @NonNull LinearLayout registerFields,
      @NonNull TextView tvStatus, @NonNull LinearLayout verificationFields) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRegister = btnRegister;
    this.btnResend = btnResend;
    this.btnVerify = btnVerify;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etName = etName;
    this.etPassword = etPassword;
    this.etPasswordConfirm = etPasswordConfirm;
    this.etPhone = etPhone;
    this.progress = progress;
    this.registerFields = registerFields;
    this.tvStatus = tvStatus;
    this.verificationFields = verificationFields;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the root comes back detached and the caller must add
    // it to a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; a non-null parent is passed only so that the
    // inflater can give the root layout params that fit it.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException, so attaching
    // needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error.
    int id;
    // Lookups run from btnBack to verificationFields. The first null found breaks out with id
    // still set to that view's id, so only the earliest missing view is reported.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnResend;
      MaterialButton btnResend = ViewBindings.findChildViewById(rootView, id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPasswordConfirm;
      TextInputEditText etPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.registerFields;
      // A LinearLayout is looked up the same way as a leaf view; if a view with this id exists but
      // has another type, the typed assignment throws ClassCastException instead of reaching the
      // break.
      LinearLayout registerFields = ViewBindings.findChildViewById(rootView, id);
      if (registerFields == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.verificationFields;
      LinearLayout verificationFields = ViewBindings.findChildViewById(rootView, id);
      if (verificationFields == null) {
        break missingId;
      }

      // The root is cast only after every child is found; a root that is not a NestedScrollView
      // throws ClassCastException here.
      return new ActivityRegisterBinding((NestedScrollView) rootView, btnBack, btnRegister,
          btnResend, btnVerify, etCode, etEmail, etName, etPassword, etPasswordConfirm, etPhone,
          progress, registerFields, tvStatus, verificationFields);
    }
    // The numeric id becomes a readable name such as package:id/etPhone, so the exception names
    // the missing view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
