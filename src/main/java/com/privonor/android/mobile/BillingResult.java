/*
 * Immutable value that every billing operation returns or passes to its listener. The optional
 * cause keeps the throwable behind an error; it appears only in toString and has no getter.
 */
package com.privonor.android.mobile;

/**
 * A response code from BillingClient.BillingResponseCode with a message for developers.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;
    private final Throwable cause;

    private BillingResult(int responseCode, String debugMessage, Throwable cause) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.cause = cause;
    }

    static BillingResult create(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage, null);
    }

    static BillingResult create(int responseCode, String debugMessage, Throwable cause) {
        return new BillingResult(responseCode, debugMessage, cause);
    }

    /**
     * An operation that needs another connection state gets SERVICE_DISCONNECTED.
     */
    static BillingResult forWrongState(String operation, String expectedStateName, IBillingConnectionState actualState) {
        // The operation name is wrapped in brackets before MiscUtils builds the message, so a name
        // like consumeAsync appears as [consumeAsync].
        return create(
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                MiscUtils.buildWrongConnectionStateErrorMessage("[" + operation + "]", expectedStateName, actualState)
        );
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        // For example, code 6 with the message Timeout and no cause gives BillingResult(code=6,
        // message=Timeout).
        return "BillingResult(code=" + responseCode + ", message=" + debugMessage + (cause != null ? ", cause=" + cause : "") + ")";
    }
}
