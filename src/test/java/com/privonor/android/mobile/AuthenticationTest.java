/*
 * Robolectric tests of the client's login paths against the fake servers of TestHost: device
 * login, social login with and without an OAuth2 client ID, renewal of expired tokens in several
 * ways, refused logins and a closed client. The helpers connect with a given authentication
 * config, take a token and check that it is the one last issued and, for social logins, the one
 * the login module stores. renewed drives the renewal test: it makes a change between two token
 * requests and requires the second token to be new.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.privonor.android.login.XLogin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * Project built from the fixture's project ID and shared by every config made here.
     */
    private static final ProjectId PROJECT = new ProjectId(TestHost.PROJECT_ID);

    @Test
    public void deviceLoginConnectsAndGivesTheIssuedToken() {
        TestHost host = new TestHost();
        host.connected();
        assertTrue(host.client.getBillingConnectionState().isConnected());

        // The token must be the one the fake server issued last and must carry the login UUID in
        // its project_uuid claim.
        AuthToken token = host.token();

        assertEquals(host.servers.lastIssuedToken(), token.toString());
        JSONObject claims = DecodedJWT.decode(token.toString()).asRight().get().getClaims();
        assertEquals(TestHost.LOGIN_UUID.toString(), claims.optString("project_uuid"));
    }

    @Test
    public void socialLoginsGiveTheIssuedToken() throws Exception {
        TestHost host = new TestHost();
        // With an OAuth2 client ID the subject must be the Google social one, and the login module
        // must keep a refresh token.
        JSONObject claims = claims(connectAndTakeToken(host, oauth2(false)));
        assertEquals("social-google-abcdefgh", claims.getString("sub"));
        assertNotNull("OAuth2 keeps a refresh token", XLogin.getRefreshToken());
        // Ends the first client before a second host is built.
        host.client.endConnection();

        host = new TestHost();
        // The four-argument config has no client ID, so the login UUID path runs and no refresh
        // token may be stored.
        claims = claims(connectAndTakeToken(host, new Config.Integration.Privonor.Authentication.SocialAccessToken(
                PROJECT, TestHost.LOGIN_UUID, LoginUtils.SocialProvider.FACEBOOK, "fb-token-1")));
        assertEquals("facebook", claims.getJSONObject("social").getString("provider"));
        assertNull("a login UUID gives a JWT alone", XLogin.getRefreshToken());
    }

    @Test
    public void expiredTokenIsRenewedByEachScenario() throws Exception {
        TestHost host = new TestHost();
        // A lifetime of zero makes each issued token already expired, so the next token request
        // must renew it.
        host.servers.setTokenLifetimeSecs(0L);
        // With new logins refused, renewal must still succeed and keep the same subject.
        assertEquals("social-google-abcdefgh", renewed(host, oauth2(false), () -> host.servers.setRefuseLogins(true)).getString("sub"));

        String decayed = "social-google-eyJhbGci"; // a claims decay logs in with the embedded social JWT
        TestHost decay = new TestHost();
        decay.servers.setTokenLifetimeSecs(0L);
        // Removing the stored refresh token leaves claims decay to renew the token, which gives
        // the decayed subject.
        assertEquals(decayed, renewed(decay, oauth2(true), () -> XLogin.saveToken(XLogin.getToken(), null)).getString("sub"));

        TestHost fallback = new TestHost();
        fallback.servers.setTokenLifetimeSecs(0L);
        // With claims decay allowed, a refused refresh also falls back to decay.
        assertEquals(decayed, renewed(fallback, oauth2(true), () -> fallback.servers.setRefuseRefresh(true)).getString("sub"));

        TestHost noFallback = new TestHost();
        noFallback.servers.setTokenLifetimeSecs(0L);
        // Without claims decay a refused refresh has nothing to fall back on, so the token request
        // must end in ERROR.
        connectAndTakeToken(noFallback, oauth2(false));
        noFallback.servers.setRefuseRefresh(true);
        assertEquals(BillingClient.BillingResponseCode.ERROR, tokenResult(noFallback).getResponseCode());
        noFallback.client.endConnection();

        TestHost social = new TestHost();
        // A zero social token lifetime with the login-UUID config; renewal must still give a new
        // token while logins are refused.
        social.servers.setSocialTokenLifetimeSecs(0L);
        renewed(social, loginUuidSocial(), () -> social.servers.setRefuseLogins(true));

        TestHost relogin = new TestHost();
        relogin.servers.setTokenLifetimeSecs(0L);
        // No change here: the zero token lifetime alone must lead to a fresh login and a new
        // token.
        renewed(relogin, loginUuidSocial(), () -> { });
    }

    @Test
    public void refusedLoginReportsTheErrorAndTheNextCallLogsInAfresh() {
        TestHost host = new TestHost();
        host.servers.setRefuseLogins(true);
        host.connected();
        // The failure must carry the server's refusal text, and the client must stay connected but
        // not authenticated.
        BillingResult refused = tokenResult(host);
        assertEquals(BillingClient.BillingResponseCode.ERROR, refused.getResponseCode());
        assertTrue(refused.getDebugMessage(), refused.getDebugMessage().contains("login_refused"));
        assertConnectedNotAuthenticated(host);

        host.servers.setRefuseLogins(false);
        // A login answer without a token must fail too, not hand out an empty token.
        host.servers.setOmitToken(true);
        assertEquals(BillingClient.BillingResponseCode.ERROR, tokenResult(host).getResponseCode());
        assertConnectedNotAuthenticated(host);

        host.servers.setOmitToken(false);
        // Once the server behaves again, the next request logs in afresh and receives the newly
        // issued token.
        String token = host.token().toString();
        assertEquals(host.servers.lastIssuedToken(), token);
    }

    @Test
    public void deviceLoginNamesTheDeviceAndCutsThePayload() throws Exception {
        TestHost host = new TestHost();
        // 600 characters; the fake server must record only the first 499.
        String payload = "0123456789".repeat(60);
        JSONObject claims = claims(connectAndTakeToken(host, new Config.Integration.Privonor.Authentication.Device(PROJECT, TestHost.LOGIN_UUID, payload, false)));
        assertEquals(TestHost.DEVICE_ID, claims.getString("device_id"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, claims.getString("device"));
        assertEquals(payload.substring(0, 499), host.servers.lastDevicePayload());

        host.client.endConnection();
        List<BillingResult> results = new ArrayList<>();
        // After endConnection the callback must never run, checked after a 200 ms wait.
        host.client.getAuthenticationToken((result, token) -> results.add(result));
        TestHost.settle(200L);
        assertTrue("a closed client gets no callback", results.isEmpty());
    }

    private static Config.Integration.Privonor.Authentication oauth2(boolean claimsDecayAllowed) {
        return new Config.Integration.Privonor.Authentication.SocialAccessToken(PROJECT, TestHost.LOGIN_UUID,
                LoginUtils.SocialProvider.GOOGLE, "abcdefgh-social", new OAuth2ClientId(77), claimsDecayAllowed);
    }

    private static Config.Integration.Privonor.Authentication loginUuidSocial() {
        return new Config.Integration.Privonor.Authentication.SocialAccessToken(PROJECT, TestHost.LOGIN_UUID,
                LoginUtils.SocialProvider.GOOGLE, "abcdefgh-social");
    }

    /** Connects and takes a token, which must be the last one issued and the one the login module stores. */
    private static String connectAndTakeToken(TestHost host, Config.Integration.Privonor.Authentication authentication) {
        // Connects with the given authentication, TestHost's fast common settings and default
        // payments settings.
        host.connected(authentication, null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        String token = host.token().toString();
        assertEquals(host.servers.lastIssuedToken(), token);
        // The login module's stored token is compared only for configs that are not device logins.
        if (!(authentication instanceof Config.Integration.Privonor.Authentication.Device)) {
            assertEquals(token, XLogin.getToken());
        }
        return token;
    }

    /** Takes a token, runs the change, and returns the claims of the next token, which must be a new one. */
    private static JSONObject renewed(TestHost host, Config.Integration.Privonor.Authentication authentication, Runnable change) {
        String first = connectAndTakeToken(host, authentication);
        change.run();
        String next = host.token().toString();
        // The renewed token must differ from the first, be the last one issued and be the one the
        // login module now holds.
        assertNotEquals(first, next);
        assertEquals(host.servers.lastIssuedToken(), next);
        assertEquals(next, XLogin.getToken());
        // Ends the connection before returning, so no scenario leaves a client running for the
        // next one.
        host.client.endConnection();
        return claims(next);
    }

    private static BillingResult tokenResult(TestHost host) {
        AtomicReference<BillingResult> result = new AtomicReference<>();
        host.client.getAuthenticationToken((billingResult, token) -> result.set(billingResult));
        // Blocks through TestHost.await until the callback has set a result.
        return TestHost.await(result);
    }

    private static void assertConnectedNotAuthenticated(TestHost host) {
        // Casts the state so both the connected and the authenticated flag can be read.
        IBillingConnectionStatePrivonor state = (IBillingConnectionStatePrivonor) host.client.getBillingConnectionState();
        assertTrue(state.isConnected());
        assertFalse(state.isAuthenticated());
    }

    private static JSONObject claims(String token) {
        // Throws, failing the test, when the token does not decode.
        return DecodedJWT.decode(token).asRight().get().getClaims();
    }
}
