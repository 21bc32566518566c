/*
 * Binds the payment method dialog layout: a ScrollView root holding a payment method widget from
 * the payment SDK, text inputs for address, city, postal code, first name and surname, a country
 * spinner and a container view. All thirteen child fields are required; bind assigns each id
 * before its lookup, checks them in declaration order and stops at the first absent view, throwing
 * with that view's resource name. Input layout fields sit beside the edit text fields they wrap,
 * so callers can set errors on one and read text from the other. Once built, the binding only
 * holds references.
 */
package com.renrator.android.pdfviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renrator.android.pdfviewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.payu.android.sdk.payment.widget.PaymentMethodWidget;

public final class ChoosePaymentMethodDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The only plain EditText among the inputs; the city, first name, postal code and surname fields
   * are TextInputEditText.
   */
  @NonNull
  public final EditText addressEditText;

  @NonNull
  public final TextInputLayout addressInputLayout;

  @NonNull
  public final TextInputEditText cityEditText;

  @NonNull
  public final TextInputLayout cityInputLayout;

  @NonNull
  public final AppCompatSpinner countrySpinner;

  @NonNull
  public final TextInputEditText firstNameEditText;

  @NonNull
  public final TextInputLayout lastNameInputLayout;

  /**
   * Its type comes from the payment SDK; the binding only finds and holds the widget, so any setup
   * is left to callers.
   */
  @NonNull
  public final PaymentMethodWidget paymentWidget;

  @NonNull
  public final TextInputEditText postalCodeEditText;

  @NonNull
  public final TextInputLayout postalCodeInputLayout;

  /**
   * Typed as a bare View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View requestContainerView;

  @NonNull
  public final TextInputEditText surnameEditText;

  @NonNull
  public final TextInputLayout surnameInputLayout;

  private ChoosePaymentMethodDialogBinding(@NonNull ScrollView rootView,
      @NonNull EditText addressEditText, @NonNull TextInputLayout addressInputLayout,
      @NonNull TextInputEditText cityEditText, @NonNull TextInputLayout cityInputLayout,
      @NonNull AppCompatSpinner countrySpinner, @NonNull TextInputEditText firstNameEditText,
      @NonNull TextInputLayout lastNameInputLayout, @NonNull PaymentMethodWidget paymentWidget,
      @NonNull TextInputEditText postalCodeEditText,
      @NonNull TextInputLayout postalCodeInputLayout, @NonNull View requestContainerView,
      @NonNull TextInputEditText surnameEditText, @NonNull TextInputLayout surnameInputLayout) {
    this.rootView = rootView;
    this.addressEditText = addressEditText;
    this.addressInputLayout = addressInputLayout;
    this.cityEditText = cityEditText;
    this.cityInputLayout = cityInputLayout;
    this.countrySpinner = countrySpinner;
    this.firstNameEditText = firstNameEditText;
    this.lastNameInputLayout = lastNameInputLayout;
    this.paymentWidget = paymentWidget;
    this.postalCodeEditText = postalCodeEditText;
    this.postalCodeInputLayout = postalCodeInputLayout;
    this.requestContainerView = requestContainerView;
    this.surnameEditText = surnameEditText;
    this.surnameInputLayout = surnameInputLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChoosePaymentMethodDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChoosePaymentMethodDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the explicit addView below does that only when requested, and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.choose_payment_method_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChoosePaymentMethodDialogBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id to the exception below.
    int id;
    missingId: {
      // Lookups run in the order of the fields, from the address edit text through to the surname
      // input layout, so the earliest missing one in that order is reported.
      id = R.id.addressEditText;
      EditText addressEditText = ViewBindings.findChildViewById(rootView, id);
      if (addressEditText == null) {
        break missingId;
      }

      id = R.id.addressInputLayout;
      TextInputLayout addressInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressInputLayout == null) {
        break missingId;
      }

      id = R.id.cityEditText;
      TextInputEditText cityEditText = ViewBindings.findChildViewById(rootView, id);
      if (cityEditText == null) {
        break missingId;
      }

      id = R.id.cityInputLayout;
      TextInputLayout cityInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (cityInputLayout == null) {
        break missingId;
      }

      id = R.id.countrySpinner;
      AppCompatSpinner countrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = R.id.firstNameEditText;
      TextInputEditText firstNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (firstNameEditText == null) {
        break missingId;
      }

      id = R.id.lastNameInputLayout;
      TextInputLayout lastNameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (lastNameInputLayout == null) {
        break missingId;
      }

      // Its id resource uses an underscore, unlike its neighbours, so the reported name reads
      // payment_widget when this view is missing.
      id = R.id.payment_widget;
      PaymentMethodWidget paymentWidget = ViewBindings.findChildViewById(rootView, id);
      if (paymentWidget == null) {
        break missingId;
      }

      id = R.id.postalCodeEditText;
      TextInputEditText postalCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeEditText == null) {
        break missingId;
      }

      id = R.id.postalCodeInputLayout;
      TextInputLayout postalCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.requestContainerView;
      // Accepted as any View type, so this check fails only when no descendant of the root has the
      // id.
      View requestContainerView = ViewBindings.findChildViewById(rootView, id);
      if (requestContainerView == null) {
        break missingId;
      }

      id = R.id.surnameEditText;
      TextInputEditText surnameEditText = ViewBindings.findChildViewById(rootView, id);
      if (surnameEditText == null) {
        break missingId;
      }

      id = R.id.surnameInputLayout;
      TextInputLayout surnameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (surnameInputLayout == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all thirteen lookups succeed; a different root type
      // throws ClassCastException at this point.
      return new ChoosePaymentMethodDialogBinding((ScrollView) rootView, addressEditText,
          addressInputLayout, cityEditText, cityInputLayout, countrySpinner, firstNameEditText,
          lastNameInputLayout, paymentWidget, postalCodeEditText, postalCodeInputLayout,
          requestContainerView, surnameEditText, surnameInputLayout);
    }
    // Reached only by a break, so id is the first required view in check order that was not found,
    // turned into its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
