package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Stripe client (billing). Turning a card into a token answers unpaid: the card
 * is declined (onError), unless a test's own call to setTestTokenIssuing(true) has set it to pay;
 * then onSuccess gets a token with a new id. Callbacks come on the main thread. The card a token
 * was made from is kept, as the billing service keeps it, for the server to read (cardOf).
 */
public class Stripe {
    private static final AtomicInteger issued = new AtomicInteger();
    private static volatile boolean issueTokens;
    private static final Map<String, CardParams> cards = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    /** Test hook: true makes card tokens be issued, false (the start) makes cards be declined. */
    public static void setTestTokenIssuing(boolean issue) {
        issueTokens = issue;
    }

    public void createCardToken(CardParams cardParams, ApiResultCallback<Token> callback) {
        main.post(() -> {
            // The card itself is never checked; only the test hook decides, where Stripe validates
            // the card.
            if (issueTokens) {
                Token token = new Token("tok_" + issued.incrementAndGet());
                cards.put(token.getId(), cardParams);
                callback.onSuccess(token);
            } else {
                callback.onError(new Exception("Your card was declined: payments are not set up to pay (unpaid)."));
            }
        });
    }

    /** The card that the token was made from, as the billing service hands it to a server, or null. */
    public static CardParams cardOf(String tokenId) {
        return cards.get(tokenId);
    }
}
