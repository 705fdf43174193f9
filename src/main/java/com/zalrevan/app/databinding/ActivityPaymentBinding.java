/*
 * Gives the payment screen's code direct, non-null references to its views. inflate builds
 * R.layout.activity_payment and passes the new root to bind, or bind can be called on a root that
 * already exists. bind looks up nine required children by id. It either returns a binding with
 * every field set or throws a NullPointerException naming the first id it could not find.
 */
package com.zalrevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrevan.app.R;

public final class ActivityPaymentBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCopyPix;

  @NonNull
  public final MaterialButton btnFinish;

  @NonNull
  public final ImageView imgQr;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvPixCode;

  @NonNull
  public final TextView tvPlan;

  @NonNull
  public final TextView tvStatus;

  private ActivityPaymentBinding(@NonNull NestedScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCopyPix, @NonNull MaterialButton btnFinish,
      @NonNull ImageView imgQr, @NonNull ProgressBar progress, @NonNull TextView tvAmount,
      @NonNull TextView tvPixCode, @NonNull TextView tvPlan, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopyPix = btnCopyPix;
    this.btnFinish = btnFinish;
    this.imgQr = imgQr;
    this.progress = progress;
    this.tvAmount = tvAmount;
    this.tvPixCode = tvPixCode;
    this.tvPlan = tvPlan;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-based layout params and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root's layout params be built for it. attachToRoot stays false so
    // that inflate returns the new root rather than parent, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so after a break it holds exactly the id whose view was not
    // found.
    int id;
    // Any null lookup breaks out of this labelled block and skips the return. Lookups run in field
    // order, so if both imgQr and tvStatus are missing, the message names imgQr.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopyPix;
      MaterialButton btnCopyPix = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPix == null) {
        break missingId;
      }

      id = R.id.btnFinish;
      MaterialButton btnFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnFinish == null) {
        break missingId;
      }

      id = R.id.imgQr;
      ImageView imgQr = ViewBindings.findChildViewById(rootView, id);
      if (imgQr == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvPixCode;
      TextView tvPixCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPixCode == null) {
        break missingId;
      }

      id = R.id.tvPlan;
      TextView tvPlan = ViewBindings.findChildViewById(rootView, id);
      if (tvPlan == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityPaymentBinding((NestedScrollView) rootView, btnBack, btnCopyPix,
          btnFinish, imgQr, progress, tvAmount, tvPixCode, tvPlan, tvStatus);
    }
    // Converts the numeric id into its resource name, of the form package:id/name, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
