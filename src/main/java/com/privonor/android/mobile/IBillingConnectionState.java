/*
 * Three yes/no views of the connection state that an app can query without knowing the state
 * classes.
 */
package com.privonor.android.mobile;

/**
 * The client's connection state as an app sees it.
 */
public interface IBillingConnectionState {
    boolean isConnected();

    boolean isConnecting();

    boolean isClosed();
}
