/*
 * Derives each check from the class of the concrete state, or from asConnecting for the connecting
 * check. A state class gets the right answers by implementing or extending the matching type.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Base of the states in BillingConnectionStatePrivonor; the checks go by the state's class.
 */
abstract class IBillingConnectionStatePrivonor implements IBillingConnectionState {
    public abstract Optional<BillingConnectionStatePrivonor.Connecting> asConnecting();

    @Override
    public boolean isConnected() {
        return this instanceof BillingConnectionStatePrivonor.IConnected;
    }

    @Override
    public boolean isConnecting() {
        // A state counts as connecting exactly when it can present itself as a Connecting state.
        return asConnecting().isPresent();
    }

    @Override
    public boolean isClosed() {
        return this instanceof BillingConnectionStatePrivonor.Closed;
    }

    public boolean isDisconnected() {
        return this instanceof BillingConnectionStatePrivonor.Disconnected;
    }

    public boolean isAuthenticated() {
        return this instanceof BillingConnectionStatePrivonor.IAuthenticated;
    }

    /**
     * Runs the action unless this state is Closed.
     */
    public void ifNotClosed(Runnable action) {
        if (!isClosed()) {
            action.run();
        }
    }
}
