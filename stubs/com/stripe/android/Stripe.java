package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Stripe client (billing). Turning a card into a token answers unpaid: the card
 * is declined (onError), unless a test's own call to setTestTokenIssuing(true) has set it to pay;
 * then onSuccess gets a token with a new id. Callbacks come on the main thread.
 */
public class Stripe {
    private static final AtomicInteger issued = new AtomicInteger();
    private static volatile boolean issueTokens;

    private final Handler main = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    /** Test hook: true makes card tokens be issued, false (the start) makes cards be declined. */
    public static void setTestTokenIssuing(boolean issue) {
        issueTokens = issue;
    }

    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        main.post(() -> {
            if (issueTokens) {
                callback.onSuccess(new Token("tok_" + issued.incrementAndGet()));
            } else {
                callback.onError(new Exception("Your card was declined: payments are not set up to pay (unpaid)."));
            }
        });
    }
}
