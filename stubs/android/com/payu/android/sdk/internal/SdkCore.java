/*
 * Stand-in for the internals of the PayU PayTouch SDK (com.payu.android.sdk:payment-library-full),
 * which can't be had here. It holds what the SDK's public classes share: the process-wide event bus
 * behind every PaymentEventBus, the stored choice of a payment method, and the lookup of the app's
 * token provider service. It takes no money: no payment made through this stand-in is ever paid.
 */
package com.payu.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.payu.android.sdk.payment.service.TokenProviderService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SdkCore {

    /** Subscribers receive events through public methods of this name taking the event type. */
    private static final String EVENT_METHOD = "onPaymentProcessEventMainThread";
    /** The app names its TokenProviderService subclass in this string resource. */
    private static final String TOKEN_SERVICE_RESOURCE = "payu_token_service_class_full_qualified_name";
    private static final String PREFS = "payu_sdk";
    private static final String PREF_METHOD_SELECTED = "payment_method_selected";

    private static final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private SdkCore() {
    }

    public static void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Delivers the event on the main thread to every subscriber registered at delivery time that
     * has an event method for its type.
     */
    public static void post(final Object event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object subscriber : subscribers) {
                for (Method method : subscriber.getClass().getMethods()) {
                    if (method.getName().equals(EVENT_METHOD) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        invoke(method, subscriber, event);
                    }
                }
            }
        });
    }

    private static void invoke(Method method, Object subscriber, Object event) {
        try {
            method.invoke(subscriber, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    /** Runs SDK work (server requests) off the main thread. */
    public static void runInBackground(Runnable work) {
        worker.execute(work);
    }

    public static boolean isPaymentMethodSelected(Context context) {
        return prefs(context).getBoolean(PREF_METHOD_SELECTED, false);
    }

    public static void setPaymentMethodSelected(Context context, boolean selected) {
        prefs(context).edit().putBoolean(PREF_METHOD_SELECTED, selected).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates the app's token provider the way the SDK does: the class named by the string
     * resource, built with its (Context) constructor.
     */
    public static TokenProviderService createTokenProvider(Context context) {
        int id = context.getResources().getIdentifier(TOKEN_SERVICE_RESOURCE, "string", context.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("string resource " + TOKEN_SERVICE_RESOURCE + " is missing");
        }
        String className = context.getString(id);
        try {
            return (TokenProviderService) Class.forName(className)
                    .getConstructor(Context.class)
                    .newInstance(context.getApplicationContext());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create token provider " + className, e);
        }
    }
}
