package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    @Test
    public void deviceLoginConnectsAndGivesTheIssuedToken() {
        TestHost host = new TestHost();
        host.connected();
        assertTrue(host.client.getBillingConnectionState().isConnected());

        AuthToken token = host.token();

        assertEquals(host.servers.lastIssuedToken(), token.toString());
        org.json.JSONObject claims = DecodedJWT.decode(token.toString()).asRight().get().getClaims();
        assertEquals(TestHost.LOGIN_UUID.toString(), claims.optString("project_uuid"));
    }
}
