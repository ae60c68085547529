package com.stripe.android.model;

/**
 * Stand-in for a Stripe card token (billing): the id the app sends to its server.
 */
public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
