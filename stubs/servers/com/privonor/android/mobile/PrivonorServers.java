// Stand-in for the maker's HTTPS servers (login, payment status, store, events), run locally for tests.
package com.privonor.android.mobile;

import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivonorServers {
    private static final String[] HOSTS = {"localhost", "login.privonor.com", "secure.privonor.com",
            "sandbox-secure.privonor.com", "store.privonor.com", "getupdate.privonor.com"};
    private static final HeldCertificate ROOT = new HeldCertificate.Builder().certificateAuthority(0).build();
    private static PrivonorServers instance;

    /** Makes the JDK's default trust manager trust ROOT; must run before any OkHttpClient is built. */
    static {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("root", ROOT.certificate());
            File file = File.createTempFile("privonor-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                ks.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final byte[] secret = new byte[32];
    private long tokenLifetimeSecs;
    private long socialTokenLifetimeSecs;
    private boolean refuseLogins;
    private boolean refuseRefresh;
    private boolean omitToken;
    private boolean failStatusQueries;
    private String lastIssuedToken;
    private String lastDevicePayload;
    /** code -> {provider, social token, client id}. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** refresh token -> {provider, sub}. */
    private final Map<String, String[]> refreshTokens = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, JSONObject>> invoices = new HashMap<>();
    private int statusQueryCount;
    private final Map<String, List<String[]>> orders = new HashMap<>();
    private final Map<Integer, JSONObject> events = new LinkedHashMap<>();
    private final Map<Integer, Integer> eventProjects = new HashMap<>();
    private final Set<Integer> processed = new HashSet<>();
    private int eventQueryCount;

    private PrivonorServers() {
        new SecureRandom().nextBytes(secret);
        reset();
    }

    public static synchronized PrivonorServers get() {
        if (instance == null) {
            PrivonorServers servers = new PrivonorServers();
            HeldCertificate.Builder cert = new HeldCertificate.Builder().signedBy(ROOT);
            for (String host : HOSTS) {
                cert.addSubjectAlternativeName(host);
            }
            HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert.build()).build();
            MockWebServer server = new MockWebServer();
            server.useHttps(certs.sslSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return servers.handle(request);
                }
            });
            try {
                server.start(InetAddress.getByName("127.0.0.1"), 443);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start the HTTPS stand-in on 127.0.0.1:443", e);
            }
            instance = servers;
        }
        return instance;
    }

    public synchronized void reset() {
        tokenLifetimeSecs = 3600;
        socialTokenLifetimeSecs = 3600;
        refuseLogins = false;
        refuseRefresh = false;
        omitToken = false;
        failStatusQueries = false;
        lastIssuedToken = null;
        lastDevicePayload = null;
        codes.clear();
        refreshTokens.clear();
        invoices.clear();
        statusQueryCount = 0;
        orders.clear();
        events.clear();
        eventProjects.clear();
        processed.clear();
        eventQueryCount = 0;
    }

    public synchronized void setTokenLifetimeSecs(long secs) {
        tokenLifetimeSecs = secs;
    }

    public synchronized void setSocialTokenLifetimeSecs(long secs) {
        socialTokenLifetimeSecs = secs;
    }

    public synchronized void setRefuseLogins(boolean refuse) {
        refuseLogins = refuse;
    }

    public synchronized void setRefuseRefresh(boolean refuse) {
        refuseRefresh = refuse;
    }

    public synchronized void setOmitToken(boolean omit) {
        omitToken = omit;
    }

    public synchronized void setFailStatusQueries(boolean fail) {
        failStatusQueries = fail;
    }

    public synchronized String lastIssuedToken() {
        return lastIssuedToken;
    }

    public synchronized String lastDevicePayload() {
        return lastDevicePayload;
    }

    public synchronized void addInvoice(String accessToken, long invoiceId, InvoicesDataResponse.Status status, Long orderId) {
        invoices.computeIfAbsent(accessToken, t -> new LinkedHashMap<>())
                .put(invoiceId, json("invoice_id", invoiceId, "status", status.ordinal() + 1, "order_id", orderId));
    }

    public synchronized int statusQueryCount() {
        return statusQueryCount;
    }

    public synchronized void setOrderItems(int projectId, long orderId, List<String[]> items) {
        orders.put(projectId + "/" + orderId, new ArrayList<>(items));
    }

    public synchronized int addEvent(int projectId, JSONObject event) {
        int id = events.size() + 1;
        try {
            events.put(id, new JSONObject(event.toString()).put("id", id));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        eventProjects.put(id, projectId);
        return id;
    }

    public synchronized boolean isProcessed(int eventId) {
        return processed.contains(eventId);
    }

    public synchronized int eventQueryCount() {
        return eventQueryCount;
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> path = url.pathSegments();
            String encodedPath = url.encodedPath();
            boolean post = "POST".equals(request.getMethod());
            String auth = request.getHeader("Authorization");
            boolean bearer = auth != null && auth.startsWith("Bearer ");
            // MockWebServer 4.12 builds getRequestUrl() from the local address, so the host comes from the
            // Host header (HTTP/1.1) or the :authority pseudo-header (HTTP/2).
            String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
            switch (HttpUrl.get("https://" + host + "/").host()) {
                case "login.privonor.com":
                    if (post && encodedPath.equals("/api/login/device/android")) {
                        return deviceLogin(url, new JSONObject(request.getBody().readUtf8()));
                    }
                    if (post && path.size() == 5 && encodedPath.startsWith("/api/oauth2/social/") && path.get(4).equals("login_with_token")) {
                        return oauthLogin(url, path.get(3), new JSONObject(request.getBody().readUtf8()));
                    }
                    if (post && encodedPath.equals("/api/oauth2/token")) {
                        return oauthToken(HttpUrl.get("https://form/?" + request.getBody().readUtf8()));
                    }
                    if (post && path.size() == 4 && encodedPath.startsWith("/api/social/") && path.get(3).equals("login_with_token")) {
                        return socialLogin(path.get(2), new JSONObject(request.getBody().readUtf8()));
                    }
                    if (post && path.size() == 4 && encodedPath.startsWith("/api/social/") && path.get(3).equals("refresh_token")) {
                        return socialRefresh(bearer ? auth.substring(7) : "");
                    }
                    break;
                case "secure.privonor.com":
                case "sandbox-secure.privonor.com":
                    if (encodedPath.equals("/paystation2/api/payments/status")) {
                        statusQueryCount++;
                        if (failStatusQueries) {
                            return new MockResponse().setResponseCode(500).setBody("unavailable");
                        }
                        Map<Long, JSONObject> found = invoices.get(url.queryParameter("access_token"));
                        return found == null ? answer(404, new JSONObject())
                                : answer(200, json("invoices_data", new JSONArray(found.values())));
                    }
                    break;
                case "store.privonor.com":
                    if (path.size() == 6 && encodedPath.startsWith("/api/v2/project/") && path.get(4).equals("order")) {
                        List<String[]> items = orders.get(path.get(3) + "/" + path.get(5));
                        if (!bearer || items == null) {
                            return answer(bearer ? 404 : 401, new JSONObject());
                        }
                        JSONArray array = new JSONArray();
                        for (String[] item : items) {
                            array.put(json("sku", item[0], "quantity", Integer.parseInt(item[1])));
                        }
                        return answer(200, json("content", json("items", array)));
                    }
                    break;
                case "getupdate.privonor.com":
                    if (!post && encodedPath.equals("/events")) {
                        eventQueryCount++;
                        JSONObject claims = bearer ? verify(auth.substring(7)) : null;
                        if (claims == null || claims.optLong("exp") <= System.currentTimeMillis() / 1000) {
                            return error(401, "invalid_token", "Invalid or expired token");
                        }
                        JSONArray array = new JSONArray();
                        events.forEach((id, event) -> {
                            if (!processed.contains(id) && String.valueOf(eventProjects.get(id)).equals(url.queryParameter("project_id"))) {
                                array.put(event);
                            }
                        });
                        return answer(200, json("events", array));
                    }
                    if (post && path.size() == 3 && path.get(0).equals("events") && path.get(2).equals("processed")) {
                        if (!bearer) {
                            return answer(401, new JSONObject());
                        }
                        Integer id = Integer.valueOf(path.get(1));
                        if (!events.containsKey(id)) {
                            return answer(404, new JSONObject());
                        }
                        processed.add(id);
                        return answer(200, new JSONObject());
                    }
                    break;
                default:
                    break;
            }
            return answer(404, new JSONObject());
        } catch (JSONException | RuntimeException e) {
            return error(400, "bad_request", String.valueOf(e));
        }
    }

    private MockResponse deviceLogin(HttpUrl url, JSONObject body) throws JSONException {
        lastDevicePayload = url.queryParameter("payload");
        if (refuseLogins || omitToken) {
            return refuseLogins ? error(401, "login_refused", "Logins are refused") : answer(200, new JSONObject());
        }
        String deviceId = body.getString("device_id");
        JSONObject claims = claims("device-" + deviceId, tokenLifetimeSecs)
                .put("device", body.getString("device"))
                .put("device_id", deviceId)
                .put("project_uuid", url.queryParameter("projectId"))
                .put("payload", lastDevicePayload);
        return answer(200, json("token", issue(sign(claims))));
    }

    private MockResponse oauthLogin(HttpUrl url, String provider, JSONObject body) {
        String token = body.optString("access_token");
        if (refuseLogins || token.isEmpty()) {
            return refuseLogins ? error(401, "login_refused", "Logins are refused")
                    : error(400, "invalid_token", "access_token is missing");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {provider, token, url.queryParameter("client_id")});
        HttpUrl loginUrl = HttpUrl.get("https://login.privonor.com/api/blank").newBuilder()
                .addQueryParameter("code", code)
                .addQueryParameter("state", url.queryParameter("state"))
                .build();
        return answer(200, json("login_url", loginUrl.toString()));
    }

    private MockResponse oauthToken(HttpUrl form) throws JSONException {
        String provider;
        String sub;
        if ("authorization_code".equals(form.queryParameter("grant_type"))) {
            String[] grant = codes.get(form.queryParameter("code"));
            if (grant == null || !grant[2].equals(form.queryParameter("client_id"))) {
                return error(400, "invalid_grant", "Unknown code");
            }
            codes.remove(form.queryParameter("code"));
            provider = grant[0];
            sub = socialSub(provider, grant[1]);
        } else if ("refresh_token".equals(form.queryParameter("grant_type"))) {
            if (refuseRefresh) {
                return error(401, "refresh_refused", "Refresh is refused");
            }
            String[] known = refreshTokens.remove(String.valueOf(form.queryParameter("refresh_token")));
            if (known == null) {
                return error(400, "invalid_grant", "Unknown refresh token");
            }
            provider = known[0];
            sub = known[1];
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant_type");
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new String[] {provider, sub});
        return answer(200, json("access_token", issue(socialJwt(provider, sub)), "refresh_token", refreshToken,
                "token_type", "bearer", "expires_in", tokenLifetimeSecs));
    }

    private MockResponse socialLogin(String provider, JSONObject body) throws JSONException {
        String token = body.optString("access_token");
        if (refuseLogins || omitToken || token.isEmpty()) {
            return refuseLogins ? error(401, "login_refused", "Logins are refused")
                    : omitToken ? answer(200, new JSONObject()) : error(400, "invalid_token", "access_token is missing");
        }
        return answer(200, json("token", issue(socialJwt(provider, socialSub(provider, token)))));
    }

    private MockResponse socialRefresh(String bearer) throws JSONException {
        JSONObject claims = verify(bearer);
        JSONObject social = claims == null ? null : claims.optJSONObject("social");
        if (refuseRefresh || social == null || social.optString("refresh_token").isEmpty()) {
            return error(401, "refresh_refused", refuseRefresh ? "Refresh is refused" : "Invalid bearer token");
        }
        if (omitToken) {
            return answer(200, new JSONObject());
        }
        return answer(200, json("token", issue(socialJwt(social.getString("provider"), claims.getString("sub")))));
    }

    private static String socialSub(String provider, String socialToken) {
        return "social-" + provider + "-" + socialToken.substring(0, Math.min(8, socialToken.length()));
    }

    private String socialJwt(String provider, String sub) throws JSONException {
        String embedded = sign(claims(sub, socialTokenLifetimeSecs));
        return sign(claims(sub, tokenLifetimeSecs).put("social", json("provider", provider,
                "access_token", embedded, "refresh_token", UUID.randomUUID().toString())));
    }

    private String issue(String token) {
        lastIssuedToken = token;
        return token;
    }

    private static JSONObject claims(String sub, long lifetimeSecs) {
        long now = System.currentTimeMillis() / 1000;
        return json("iat", now, "exp", now + lifetimeSecs, "sub", sub, "jti", UUID.randomUUID().toString());
    }

    private String sign(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64.encodeToString(hmac(body));
    }

    /** Returns the claims of a token this server signed, or null. */
    private JSONObject verify(String token) {
        String[] parts = token.split("\\.", -1);
        try {
            if (parts.length == 3 && MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) {
                return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException | JSONException e) {
            // not a token of this server
        }
        return null;
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds an object from name/value pairs; a null value leaves its name out. */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static MockResponse answer(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static MockResponse error(int code, String errorCode, String description) {
        return answer(code, json("error", json("code", errorCode, "description", description)));
    }
}
