// Stand-in for the login module's token refresh callback.
package com.privonor.android.login.callback;

public interface RefreshTokenCallback {
    void onSuccess();

    void onError(Throwable cause, String reason);
}
