/*
 * Receives the result code and the token from a getAuthenticationToken request.
 */
package com.privonor.android.mobile;

public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(BillingResult billingResult, AuthToken authToken);
}
