package io.ably.lib.realtime;

import io.ably.lib.types.ErrorInfo;

/**
 * Stand-in for the Ably realtime client's completion callback of presence operations.
 */
public interface CompletionListener {
    void onSuccess();

    void onError(ErrorInfo reason);
}
