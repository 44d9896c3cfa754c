/*
 * Keeps a static, thread-safe map from nonce to its type, shared by the whole process; registering
 * a nonce again overwrites its type, and unregistering an unknown one does nothing.
 */
package com.privonor.android.mobile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nonces of the payment flows in progress. A TAGGED nonce also travels in the default
 * redirect URL; a NON_TAGGED one does not.
 */
final class PaymentFlowRegistry {
    enum NonceType {
        TAGGED,
        NON_TAGGED
    }

    private static final Map<String, NonceType> PAYMENTS = new ConcurrentHashMap<>();

    private PaymentFlowRegistry() {
    }

    static void registerPayment(String nonce, NonceType nonceType) {
        PAYMENTS.put(nonce, nonceType);
    }

    static void unregisterPayment(String nonce) {
        PAYMENTS.remove(nonce);
    }
}
