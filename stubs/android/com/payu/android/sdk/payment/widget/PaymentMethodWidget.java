/*
 * Stand-in for com.payu.android.sdk.payment.widget.PaymentMethodWidget of the PayU PayTouch SDK,
 * which can't be had here. It shows the user's payment method. None is selected at first; a tap
 * selects the only method this stand-in offers, a bank transfer, keeps the choice until
 * PaymentService.notifyUserLogout, and posts PresentSelectedPaymentMethodEvent. Choosing a method
 * pays nothing: PaymentService never completes a payment.
 */
package com.payu.android.sdk.payment.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.payu.android.sdk.internal.SdkCore;
import com.payu.android.sdk.payment.event.PresentSelectedPaymentMethodEvent;

public class PaymentMethodWidget extends FrameLayout {

    private static final String NO_METHOD = "Wybierz metod\u0119 p\u0142atno\u015bci";
    private static final String BANK_TRANSFER = "Metoda p\u0142atno\u015bci: przelew bankowy";

    private TextView label;

    public PaymentMethodWidget(Context context) {
        super(context);
        init();
    }

    public PaymentMethodWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaymentMethodWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        label = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER_VERTICAL);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> selectBankTransfer());
        showMethod();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a logout may have cleared the choice since this view was created
        showMethod();
    }

    public boolean isPaymentMethodPresent() {
        return SdkCore.isPaymentMethodSelected(getContext());
    }

    private void selectBankTransfer() {
        if (!isPaymentMethodPresent()) {
            SdkCore.setPaymentMethodSelected(getContext(), true);
            showMethod();
            SdkCore.post(new PresentSelectedPaymentMethodEvent());
        }
    }

    private void showMethod() {
        label.setText(isPaymentMethodPresent() ? BANK_TRANSFER : NO_METHOD);
    }
}
