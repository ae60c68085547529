package com.stripe.android;

/**
 * Stand-in for Stripe's callback of a request (billing): the result or the error.
 */
public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
