// Stand-in for the login module: token storage and the OAuth2 refresh call.
package com.privonor.android.login;

import com.privonor.android.login.callback.RefreshTokenCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class XLogin {
    private static final String TOKEN_URL = "https://login.privonor.com/api/oauth2/token";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static Integer oauth2ClientId;
    private static String token;
    private static String refreshToken;

    private XLogin() {
    }

    public static synchronized void init(int oauth2ClientId) {
        XLogin.oauth2ClientId = oauth2ClientId;
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized String getRefreshToken() {
        return refreshToken;
    }

    public static synchronized void saveToken(String token, String refreshToken) {
        XLogin.token = token;
        XLogin.refreshToken = refreshToken;
    }

    public static void refreshToken(RefreshTokenCallback callback) {
        String storedRefreshToken;
        Integer clientId;
        synchronized (XLogin.class) {
            storedRefreshToken = refreshToken;
            clientId = oauth2ClientId;
        }
        if (storedRefreshToken == null) {
            callback.onError(null, "No refresh token stored");
            return;
        }
        if (clientId == null) {
            callback.onError(null, "No OAuth2 client ID set");
            return;
        }
        Request request = new Request.Builder()
                .url(TOKEN_URL)
                .post(new FormBody.Builder()
                        .add("grant_type", "refresh_token")
                        .add("refresh_token", storedRefreshToken)
                        .add("client_id", String.valueOf(clientId))
                        .build())
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e, "Token refresh failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                JSONObject json;
                try (ResponseBody body = response.body()) {
                    if (code != 200) {
                        callback.onError(null, "Token refresh failed (HTTP " + code + ")");
                        return;
                    }
                    json = new JSONObject(body == null ? "" : body.string());
                    saveToken(json.getString("access_token"), json.getString("refresh_token"));
                } catch (IOException | JSONException e) {
                    callback.onError(e, "Token refresh gave an unreadable reply (HTTP " + code + "): " + e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    public static synchronized void reset() {
        oauth2ClientId = null;
        token = null;
        refreshToken = null;
    }
}
