/*
 * Unsubscribes a subscription that may never have been created; null is ignored, so callers need
 * no null check.
 */
package com.lorbeto.file.manager.explorer;

import rx.Subscription;

public class RxUtils {

    public static void unsubscribeIfNotNull(Subscription subscription) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
