/*
 * Talks to the app's remote HTTPS services for device login, social sign-in over OAuth2, payment
 * status, store order details and event polling, turning each reply into an Either of Error or a
 * parsed value. Every public method builds a URL and an OkHttp request and passes it to
 * sendRequest, which enqueues it on one shared client and completes a future with the raw
 * Response, or with a Left on transport failure. FutureUtils.map, given the caller's
 * ExecutorService, then runs a step that usually reads the body with parseResponseBody, checks the
 * status code and builds either the result or a Left through parseErrorResponse.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Server {
    /**
     * Holds the single OkHttpClient that every request in this class is enqueued on, so all calls
     * share its connection pool and dispatcher.
     */
    private static final class Impl {
        private final OkHttpClient httpClient = new OkHttpClient.Builder().build();

        public OkHttpClient getHttpClient() {
            return httpClient;
        }
    }

    /**
     * Lazy holder: the JVM initialises this nested class, and so creates the Impl, only on the
     * first getImpl call, and does so once even when several threads make that first call
     * together.
     */
    private static final class ImplInstanceHolder {
        public static final Impl INSTANCE = new Impl();
    }

    private static Impl getImpl() {
        return ImplInstanceHolder.INSTANCE;
    }

    /**
     * Carries the authorization code taken from the social login reply; authCodeToAuthTokenAsync
     * sends it back as the form field "code".
     */
    public static final class AuthCode {
        private final String code;

        public AuthCode(String code) {
            this.code = code;
        }

        public final String getCode() {
            return code;
        }
    }

    /**
     * Line items of a store order, as returned by queryOrderDetailsAsync.
     */
    public static final class OrderDetails {
        /**
         * One order line: its type keeps the SKU non-empty, and the quantity is whatever the reply
         * held, defaulting to 1.
         */
        public static final class Item {
            private final NonEmptyString skuNe;
            private final int quantity;

            public NonEmptyString getSkuNe() {
                return skuNe;
            }

            public int getQuantity() {
                return quantity;
            }

            Item(NonEmptyString skuNe, int quantity) {
                this.skuNe = skuNe;
                this.quantity = quantity;
            }
        }

        private final List<Item> items;

        public OrderDetails(List<Item> items) {
            this.items = items;
        }

        public List<Item> getItems() {
            return items;
        }

        /**
         * Reads content.items from the reply into Items. Any problem aborts the whole parse: a
         * missing content or items key, a non-object entry, or a missing or empty sku. The catch
         * returns a single Left whose message quotes the whole reply JSON rather than the specific
         * cause.
         */
        public static Either<Error, OrderDetails> parseJson(JSONObject rootJson) {
            try {
                final JSONArray itemsJson = rootJson
                        .getJSONObject("content")
                        .getJSONArray("items");

                final int length = itemsJson.length();

                // Sized from the array length, so adding the items does not resize the list.
                ArrayList<Item> items = new ArrayList<>(itemsJson.length());

                for (int i = 0; i < length; ++i) {
                    final JSONObject object = itemsJson.getJSONObject(i);

                    // getString throws when sku is absent, whereas an empty string yields an empty
                    // Optional, which is rejected just below.
                    Optional<NonEmptyString> skuOpt = NonEmptyString.of(object.getString("sku"));
                    // An item without a quantity counts as one unit; for example {"sku":"a"}
                    // becomes Item(a, 1).
                    int quantity = object.optInt("quantity", 1);

                    if (!skuOpt.isPresent()) {
                        // This exception only jumps to the catch below, which replaces its message
                        // with the generic one.
                        throw new Exception(StringUtils.format("Invalid SKU (item_index=%d)", i));
                    }

                    items.add(new Item(skuOpt.get(), quantity));
                }

                return Either.right(new OrderDetails(items));
            } catch (Exception err) {
                return Either.left(Error.of("Failed to parse order details from JSON:\n%s",
                        rootJson.toString()));
            }
        }
    }

    /**
     * Invoices reported by the payment status endpoint for one access token; see
     * queryOrderStatusAsync.
     */
    public static final class OrderStatusInfo {

        public static final class Invoice {
            private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            /**
             * Boxed so that null can mean the reply had no order id; getCompletedOrderId wraps it
             * as an Optional.
             */
            private final Long completedOrderId;

            public Invoice(InvoicesDataResponse.Status status, long invoiceId, Long completedOrderId) {
                this.status = status;
                this.invoiceId = invoiceId;
                this.completedOrderId = completedOrderId;
            }

            public InvoicesDataResponse.Status getStatus() {
                return status;
            }

            public long getInvoiceId() {
                return invoiceId;
            }

            public Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }

            /**
             * Builds one Invoice or a Left. A missing id or an out-of-range status rejects the
             * invoice, while a missing order id does not.
             */
            public static Either<Error, Invoice> parse(JSONObject json) {
                // -1 serves as the marker for an absent or non-numeric invoice_id, so a literal id
                // of -1 is rejected as well.
                final long invoiceId = json.optLong("invoice_id", -1L);
                if (invoiceId == -1L) {
                    return Either.left(Error.of("Missing or invalid `invoice_id`"));
                }

                // status is a one-based index into the Status enum. With three constants, for
                // example, 1 maps to values()[0] and 3 to values()[2], while 0, 4 or a missing
                // value (-1) give null and then a Left.
                final int statusIx = json.optInt("status", -1);
                final InvoicesDataResponse.Status status =
                        0 < statusIx && statusIx <= InvoicesDataResponse.Status.values().length
                                ? InvoicesDataResponse.Status.values()[statusIx - 1] : null;
                if (status == null) {
                    return Either.left(Error.of("Invalid or missing status value: %s", statusIx));
                }

                // Any negative or absent order_id becomes null, so getCompletedOrderId returns
                // empty; ids of 0 and above are kept.
                final long orderIdLong = json.optLong("order_id", -1L);

                return Either.right(new Invoice(status, invoiceId,
                        orderIdLong >= 0 ? orderIdLong : null));
            }
        }

        private final List<Invoice> invoices;

        public OrderStatusInfo(List<Invoice> invoices) {
            this.invoices = invoices;
        }

        public List<Invoice> getInvoices() {
            return invoices;
        }

        /**
         * A missing or empty invoices_data array is an error. Once the array has entries, each one
         * is parsed on its own and bad ones are only logged, so the result can still hold zero
         * invoices. For example, two entries where one has status 0 give a one-invoice list.
         */
        public static Either<Error, OrderStatusInfo> parse(JSONObject rootJson) {
            try {
                final JSONArray invoicesDataJson = rootJson.optJSONArray("invoices_data");
                if (invoicesDataJson == null || invoicesDataJson.length() == 0) {
                    return Either.left(Error.of("No invoices found in the response"));
                }
                final List<Invoice> invoices = new ArrayList<>(invoicesDataJson.length());
                for (int invoiceIx = 0; invoiceIx < invoicesDataJson.length(); ++invoiceIx) {
                    // An entry that is not a JSON object makes getJSONObject throw, which ends in
                    // the outer catch and fails the whole parse.
                    final JSONObject invoiceJson = invoicesDataJson.getJSONObject(invoiceIx);
                    if (invoiceJson != null) {
                        // Copied into an effectively final local so the lambda below can capture
                        // the loop index.
                        final int currentIx = invoiceIx;
                        // voidFold runs the first function on a Left, logging the skipped position
                        // one-based, such as "(2/5)", and runs the second on a Right, appending
                        // the invoice in array order.
                        Invoice.parse(invoiceJson).voidFold(err ->
                                Logger.warn("Failed to parse an invoice (%d/%d), skipping..",
                                        currentIx + 1, invoicesDataJson.length()),
                                invoices::add);
                    } else {
                        Logger.warn("Invoice is missing (%d/%d), skipping..",
                                invoiceIx + 1, invoicesDataJson.length());
                    }
                }

                return Either.right(new OrderStatusInfo(invoices));
            } catch (Exception err) {
                return Either.left(Error.of(err, "Error parsing OrderStatusInfo"));
            }
        }
    }

    /**
     * Asks the login service for a JWT for this device under the given login project. The device
     * name and id go in a JSON body; the project id, logout flag and optional payload go in the
     * query. The token field of a 200 reply is handed to JWT.parse, and any other status becomes
     * an Error built from the body's error object.
     */
    public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
            RequestJWTIdentity identity,
            LoginUuid loginUuid,
            boolean withLogout,
            String payload,
            ExecutorService execService) {
        try {
            // If building this JSON throws the checked JSONException, the catch at the end returns
            // an already completed Left and no request is sent.
            final RequestBody requestBody = RequestBody.create(
                    new JSONObject()
                            .put("device", identity.deviceName.name)
                            .put("device_id", identity.deviceId.id)
                            .toString(),
                    MediaType.parse("application/json")
            );

            // Optional serves only as a pipeline for chaining builder steps; it starts non-empty,
            // so the final get has a value.
            final HttpUrl url = Optional.of(new HttpUrl.Builder())
                    .map(urlBuilder -> urlBuilder
                            .scheme("https")
                            .host("login.privonor.com")
                            .addPathSegments("api/login/device/android")
                            .addQueryParameter("projectId", loginUuid.toUuid().toString())
                            .addQueryParameter("with_logout", withLogout ? "1" : "0")
                    )
                    .map(urlBuilder -> Optional.ofNullable(payload)
                            .map(p -> {
                                String payloadStr = p;
                                // Caps the payload at 499 characters before it is query-encoded,
                                // so a 600-character payload is sent as its first 499. A null
                                // payload adds no parameter at all.
                                if (payloadStr.length() > 499) {
                                    payloadStr = payloadStr.substring(0, 499);
                                }
                                return urlBuilder.addQueryParameter("payload", payloadStr);
                            })
                            .orElse(urlBuilder))
                    .map(HttpUrl.Builder::build)
                    .get();

            // The logged URL includes the project id and payload query values.
            Logger.debug("JWT request url: " + url);

            // A non-200 reply still needs a JSON body. If the body is missing or is not a JSON
            // object, parseResponseBody's Left is the result and the status code is never
            // examined.
            return FutureUtils.map(
                    sendRequest(
                            new Request.Builder()
                                    .url(url)
                                    .post(requestBody)
                                    .build(),
                            "RequestJWTAsync"),
                    e ->
                            e.flatMapRight(response ->
                                    parseResponseBody(response, "RequestJWTAsync")
                                            .flatMapRight(
                                                    responseJson -> response.code() == 200
                                                            ? JWT.parse(responseJson.optString("token"))
                                                            : Either.left(
                                                            parseErrorResponse(responseJson,
                                                                    "JWT request failed", response.code())))),
                    execService
            );
        } catch (JSONException err) {
            return FutureUtils.completedAsLeft(Error.of(err, "Failed to request a JWT"));
        }
    }

    /**
     * The sandbox flag switches the host to sandbox-secure.privonor.com.
     */
    public static CompletableFuture<Either<Error, OrderStatusInfo>> queryOrderStatusAsync(
            AccessToken accessToken,
            boolean isSandboxEnabled,
            ExecutorService execService) {

        final String host = (isSandboxEnabled ? "sandbox-" : "") + "secure.privonor.com";
        // The access token travels as a query parameter here, whereas the store and event calls
        // send it as a bearer header.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .addPathSegments("paystation2/api/payments/status")
                .addQueryParameter("access_token", accessToken.getToken())
                .build();

        // A 404 means no invoices and maps to an empty OrderStatusInfo instead of an error, but
        // its body must still parse as a JSON object first. Every other status, error codes
        // included, goes to OrderStatusInfo.parse, which fails if invoices_data is absent.
        return FutureUtils.map(
                sendRequest(
                        new Request.Builder()
                                .url(url)
                                .build(),
                        "GetOrderStatusAsync"),
                e ->
                        e.flatMapRight(
                                response ->
                                        parseResponseBody(response, "GetOrderStatusAsync")
                                                .flatMapRight(
                                                        responseJson -> response.code() == 404
                                                                ? Either.right(new OrderStatusInfo(Collections.emptyList()))
                                                                : OrderStatusInfo.parse(responseJson))),
                execService
        );
    }

    /**
     * Fetches one order's line items from the store API, sending the access token as a bearer
     * header.
     */
    public static CompletableFuture<Either<Error, OrderDetails>> queryOrderDetailsAsync(
            int orderId,
            ProjectId projectId,
            AccessToken accessToken,
            ExecutorService execService) {

        // Both ids are formatted with %d into the path; project 12 and order 345, for example,
        // give api/v2/project/12/order/345.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("store.privonor.com")
                .addPathSegments(
                        StringUtils.format(
                                "api/v2/project/%d/order/%d",
                                projectId.value, orderId))
                .build();

        // Only a 200 is parsed into OrderDetails. Any other status yields a Left naming the order
        // id, without the body's error object.
        return FutureUtils.map(
                sendRequest(
                        new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + accessToken.getToken())
                                .build(),
                        "GetOrderDetailsAsync"),
                e ->
                        e.flatMapRight(
                                response ->
                                        parseResponseBody(response, "GetOrderDetailsAsync")
                                                .flatMapRight(
                                                        responseJson -> response.code() == 200
                                                                ? OrderDetails.parseJson(responseJson)
                                                                : Either.left(Error.of("Failed to retrieve order details (order_id=%d)", orderId)))),
                execService
        );
    }

    /**
     * Polls the event queue for a project, authenticated with the bearer token.
     */
    public static CompletableFuture<Either<Error, JSONArray>> queryEventsAsync(
            ProjectId projectId,
            AuthToken authToken,
            ExecutorService execService) {
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("getupdate.privonor.com")
                .addPathSegments("events")
                .addQueryParameter("project_id", String.valueOf(projectId.value))
                .build();

        return FutureUtils.map(
                sendRequest(
                        new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + authToken.getValue())
                                .build(),
                        "QueryEvents"),
                e ->
                        e.flatMapRight(
                                response ->
                                        parseResponseBody(response, "QueryEvents")
                                                .flatMapRight(responseJson -> {
                                                    // The presence of an events array decides success,
                                                    // not the status code. A reply with that array is a
                                                    // Right whatever its status; one without it becomes
                                                    // an Error carrying the code and any error object.
                                                    try {
                                                        return Either.right(responseJson.getJSONArray("events"));
                                                    } catch (Exception err) {
                                                        return Either.left(
                                                                parseErrorResponse(responseJson, "Failed to query events", response.code()));
                                                    }
                                                })),
                execService
        );
    }

    /**
     * Reports one event as handled; on a 200 the future holds the given event id.
     */
    public static CompletableFuture<Either<Error, Integer>> markEventAsync(
            AuthToken authToken,
            int eventId,
            ExecutorService execService) {
        // Produces the path events/{eventId}/processed, for example events/42/processed.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("getupdate.privonor.com")
                .addPathSegments("events")
                .addPathSegments(String.valueOf(eventId))
                .addPathSegments("processed")
                .build();

        // post needs a non-null RequestBody, so an empty byte array is sent.
        return FutureUtils.map(
                sendRequest(
                        new Request.Builder()
                                .url(url)
                                .post(RequestBody.create(new byte[0]))
                                .addHeader("Authorization", "Bearer " + authToken.getValue())
                                .build(),
                        "MarkEvent"),
                e ->
                        e.flatMapRight(
                                response -> {
                                    // The body is closed unread because only the status matters
                                    // here; closing it hands the connection back to the client.
                                    final ResponseBody responseBody = response.body();
                                    if (responseBody != null) {
                                        responseBody.close();
                                    }

                                    // Only 200 counts as success; any other status becomes an
                                    // Error whose text is the Response's toString summary.
                                    return response.code() == 200
                                            ? Either.right(eventId)
                                            : Either.left(Error.of(response.toString()));
                                }
                        ),
                execService
        );
    }

    /**
     * First half of the OAuth2 social login: trades a social provider's access token for an
     * authorization code. The server replies with a login_url, and the code is read from that
     * URL's query.
     */
    public static CompletableFuture<Either<Error, AuthCode>> socialAccessTokenToAuthCodeAsync(
            LoginUtils.SocialProvider socialProvider,
            String socialAccessToken,
            OAuth2ClientId oAuth2ClientId,
            ExecutorService execService) {

        // The provider name becomes one path segment between the fixed parts. state is a fresh
        // random UUID on each call, and per OAuth2 the redirect_uri must match the one sent later
        // by authCodeToAuthTokenAsync.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("login.privonor.com")
                .addPathSegments("api/oauth2/social")
                .addPathSegment(socialProvider.getName())
                .addPathSegments("login_with_token")
                .addQueryParameter("client_id", String.valueOf(oAuth2ClientId.toInteger()))
                .addQueryParameter("state", UUID.randomUUID().toString())
                .addQueryParameter("redirect_uri", "https://login.privonor.com/api/blank")
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", "offline")
                .build();

        final JSONObject requestJson;

        try {
            // put declares the checked JSONException; if it throws, a completed Left is returned
            // and no request is sent.
            requestJson = new JSONObject()
                    .put("access_token", socialAccessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);
        } catch (Exception err) {
            return FutureUtils.completedAsLeft(Error.of(err, "Failed to create a body for the server request"));
        }

        return FutureUtils.map(
                sendRequest(new Request.Builder()
                                .url(url)
                                .post(RequestBody.create(requestJson.toString(),
                                        MediaType.parse("application/json")))
                                .build(),
                        "SocialAccessTokenToAuthCode"),
                e ->
                        e.flatMapRight(
                                response -> parseResponseBody(response, "SocialAccessTokenToAuthCode")
                                        .flatMapRight(responseJson -> {
                                            // login_url is looked for only in a 200 reply; a
                                            // login_url whose query has code=abc yields
                                            // AuthCode("abc").
                                            if (response.code() == 200) {
                                                try {
                                                    final String loginUrl = responseJson.getString("login_url");
                                                    // A login_url without a code parameter makes
                                                    // getQueryParameter return null, which
                                                    // Either.ofNullable turns into the supplied Error.
                                                    return Either.ofNullable(
                                                            Uri.parse(loginUrl).getQueryParameter("code"),
                                                            () -> Error.of("The parsed social token code is invalid"))
                                                            .mapRight(AuthCode::new);
                                                } catch (Throwable err) {
                                                    // The catch is for Throwable rather than Exception,
                                                    // so even errors raised while parsing the URI become
                                                    // a Left.
                                                    return Either.left(Error.of(err, "Failed to parse the social token code response"));
                                                }
                                            }
                                            // Reached for every non-200 status.
                                            return Either.left(
                                                    parseErrorResponse(responseJson,
                                                            "Failed to acquire the social token code", response.code()));
                                        })),
                execService
        );
    }

    /**
     * Second half of the OAuth2 social login: exchanges an authorization code for an access token,
     * an optional refresh token and an expiry at the token endpoint, using a form-encoded body.
     */
    public static CompletableFuture<Either<Error, LoginInfo>> authCodeToAuthTokenAsync(
            AuthCode authCode,
            OAuth2ClientId oAuth2ClientId,
            ExecutorService execService) {

        // These fields follow the OAuth2 authorization-code grant; redirect_uri repeats the value
        // sent when the code was requested.
        final RequestBody requestBody = new FormBody.Builder()
                .add("code", authCode.getCode())
                .add("grant_type", "authorization_code")
                .add("client_id", String.valueOf(oAuth2ClientId.toInteger()))
                .add("redirect_uri", "https://login.privonor.com/api/blank")
                .build();

        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("login.privonor.com")
                .addPathSegments("api/oauth2/token")
                .build();

        return FutureUtils.map(
                sendRequest(new Request.Builder()
                                .url(url)
                                .post(requestBody)
                                .build(),
                        "AuthCodeToAuthToken"),
                e ->
                        e.flatMapRight(
                                response ->
                                        parseResponseBody(response, "AuthCodeToAuthToken")
                                                .flatMapRight(responseJson -> {
                                                    // A 200 reply must carry both access_token and
                                                    // refresh_token keys. getString throws if either is
                                                    // missing, and the catch below turns that into a
                                                    // Left.
                                                    if (response.code() == 200) {
                                                        try {
                                                            final String accessToken = responseJson.getString("access_token");
                                                            // If the refresh token string is present but
                                                            // TokenValue.of rejects it, the refresh token is
                                                            // null and login still succeeds without one.
                                                            final AuthRefreshToken refreshToken =
                                                                    TokenValue.of(responseJson.getString("refresh_token"))
                                                                            .mapRight(AuthRefreshToken::of).asRight().orElse(null);

                                                            // expires_in is in seconds from now, with -1
                                                            // standing for absent. So 3600 gives a relative
                                                            // expiry of 3600 seconds, 0 still counts as present,
                                                            // and a missing field gives no expiry.
                                                            final long expiresInSec = responseJson.optLong("expires_in", -1L);
                                                            final ExpiryTime expiryTime = expiresInSec > -1
                                                                    ? ExpiryTime.ofRelativeSecs(expiresInSec)
                                                                    : null;


                                                            // TokenValue.of validates the access token string,
                                                            // and its Left, if any, becomes the result.
                                                            return TokenValue.of(accessToken, expiryTime)
                                                                    .mapRight(authTokenValue -> LoginInfo.create(AuthToken.of(authTokenValue), refreshToken));
                                                        } catch (Exception err) {
                                                            return Either.left(Error.of(err, "Failed to parse the authentication code to login information response"));
                                                        }
                                                    }
                                                    return Either.left(
                                                            parseErrorResponse(responseJson,
                                                                    "Failed to exchange the authentication code for login information", response.code()));
                                                })),
                execService
        );
    }

    /**
     * Chains socialAccessTokenToAuthCodeAsync and authCodeToAuthTokenAsync through
     * FutureUtils.flatMapRight, which passes the first call's AuthCode on to the second.
     */
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            LoginUtils.SocialProvider socialProvider,
            String socialAccessToken,
            OAuth2ClientId oAuth2ClientId,
            ExecutorService execService) {
        return FutureUtils.flatMapRight(
                socialAccessTokenToAuthCodeAsync(socialProvider, socialAccessToken, oAuth2ClientId, execService),
                authCode -> authCodeToAuthTokenAsync(authCode, oAuth2ClientId, execService),
                execService);
    }

    /**
     * Same method name, but signs in against a login project id instead of an OAuth2 client. It
     * makes a single request whose 200 reply holds a JWT under token, wrapped as a LoginInfo with
     * only the auth token.
     */
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
            LoginUtils.SocialProvider socialProvider,
            String socialAccessToken,
            LoginUuid loginUuid,
            ExecutorService execService) {

        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("login.privonor.com")
                .addPathSegments("api/social")
                .addPathSegment(socialProvider.getName())
                .addPathSegments("login_with_token")
                .addQueryParameter("projectId", loginUuid.toString())
                .build();

        final JSONObject requestJson;

        try {
            requestJson = new JSONObject()
                    .put("access_token", socialAccessToken)
                    .put("access_token_secret", null)
                    .put("openid", null);
        } catch (Exception err) {
            return FutureUtils.completedAsLeft(Error.of(err, "Failed to create a body for the server request"));
        }

        return FutureUtils.map(
                sendRequest(new Request.Builder()
                                .url(url)
                                .post(RequestBody.create(requestJson.toString(),
                                        MediaType.parse("application/json")))
                                .build(),
                        "SocialAccessTokenToAuthCode(JWT)"),
                e ->
                        e.flatMapRight(
                                response -> parseResponseBody(response, "SocialAccessTokenToAuthCode(JWT)")
                                        .flatMapRight(responseJson -> {
                                            // A 200 reply without a token key makes getString
                                            // throw, and the catch below turns that into a Left;
                                            // other statuses fall through to the error summary.
                                            if (response.code() == 200) {
                                                try {
                                                    final String jwt = responseJson.getString("token");

                                                    return TokenValue.of(jwt)
                                                            .mapRight(jwtTokenValue -> LoginInfo.create(AuthToken.of(jwtTokenValue)));
                                                } catch (Exception err) {
                                                    return Either.left(Error.of(err, "Failed to parse the social token JWT response"));
                                                }
                                            }
                                            return Either.left(
                                                    parseErrorResponse(responseJson,
                                                            "Failed to acquire the social token JWT", response.code()));
                                        })),
                execService
        );
    }

    /**
     * Renews a social login's JWT by POSTing an empty JSON object with the current token as a
     * bearer header. The token field of a 200 reply goes to JWT.parse; any other status becomes an
     * Error naming the provider.
     */
    public static CompletableFuture<Either<Error, JWT>> refreshSocialTokenAsync(
            LoginUtils.SocialProvider socialProvider,
            AuthToken authToken,
            LoginUuid loginUuid,
            ExecutorService execService
    ) {
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("login.privonor.com")
                .addPathSegments("api/social")
                .addPathSegment(socialProvider.getName())
                .addPathSegments("refresh_token")
                .addQueryParameter("projectId", loginUuid.toString())
                .build();

        // optString returns an empty string rather than throwing when token is missing.
        return FutureUtils.map(
                sendRequest(
                        new Request.Builder()
                                .url(url)
                                .post(RequestBody.create("{}", MediaType.parse("application/json")))
                                .addHeader("Authorization", "Bearer " + authToken.getValue())
                                .build(),
                        "RefreshSocialToken"),
                e ->
                        e.flatMapRight(response ->
                                parseResponseBody(response, "RefreshSocialToken")
                                        .flatMapRight(responseJson -> response.code() == 200
                                                ? JWT.parse(responseJson.optString("token"))
                                                : Either.left(
                                                parseErrorResponse(responseJson,
                                                        StringUtils.format("Failed to refresh %s social token",
                                                                socialProvider.getName()), response.code())))),
                execService
        );
    }

    /**
     * Turns OkHttp's callback API into a CompletableFuture. Any HTTP status, 4xx and 5xx included,
     * completes it as a Right; only an IOException from the call, such as a network failure,
     * timeout or cancellation, makes it a Left. The caller receives the open Response and is
     * responsible for closing its body.
     */
    private static CompletableFuture<Either<Error, Response>> sendRequest(Request request, String debugTag) {
        final CompletableFuture<Either<Error, Response>> future = new CompletableFuture<>();
        // enqueue returns at once; the request runs on the client's dispatcher threads, and the
        // callbacks complete the future there.
        getImpl().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException err) {
                Logger.errorD(err, "[%s] Sending a request has failed:\n%s", debugTag);
                // The IOException is kept as the cause inside the Left.
                future.complete(Either.left(Error.of(err, "Sending a request has failed")));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug("[%s] Received a response from the request (code=%d)", debugTag, response.code());
                // The body is left unread and open here; the step in parseResponseBody or
                // markEventAsync reads or closes it later.
                future.complete(Either.right(response));
            }
        });
        return future;
    }

    /**
     * Reads the whole body as text, logs it at debug level, closes it and parses it as a JSON
     * object. A missing body, an I/O error while reading, or text that is not a JSON object, such
     * as an array, becomes a Left.
     */
    private static Either<Error, JSONObject> parseResponseBody(Response response, String debugTag) {
        try {
            if (response.body() != null) {
                final String responseText = response.body().string();
                //noinspection ConstantConditions
                Logger.debug("[%s] Response body:\n%s", debugTag, responseText);
                // string() has already consumed the body; the explicit close is the release step
                // OkHttp expects.
                response.body().close();
                final JSONObject responseJson = new JSONObject(responseText);
                return Either.right(responseJson);
            } else {
                Logger.errorD("[%s] Response is empty", debugTag);
                return Either.left(Error.of("Response body is missing"));
            }
        } catch (Exception err) {
            Logger.errorD(err, "[%s] Failed to parse response body:\n%s", debugTag);
            return Either.left(Error.of(err, "Failed to parse response body"));
        }
    }

    /**
     * Builds an Error from the caller's message, the HTTP code and, when the body has an error
     * object, its code, description and details, using "n/a" for any absent field. For example,
     * msg "JWT request failed", code 401 and {"error":{"code":"x"}} give "JWT request failed
     * (code=401):" followed by lines code=x, description=n/a and details=n/a. Without an error
     * object the text ends after "(code=401)".
     */
    private static Error parseErrorResponse(JSONObject responseJson, String msg, int responseCode) {
        return Error.of("%s (code=%d)%s", msg, responseCode,
                Optional.ofNullable(responseJson.optJSONObject("error"))
                        .map(errorResponse -> StringUtils.format(":\n" +
                                        "  code=%s\n" +
                                        "  description=%s\n" +
                                        "  details=%s\n",
                                errorResponse.optString("code", "n/a"),
                                errorResponse.optString("description", "n/a"),
                                errorResponse.optString("details", "n/a")))
                        .orElse("")
        );
    }
}
