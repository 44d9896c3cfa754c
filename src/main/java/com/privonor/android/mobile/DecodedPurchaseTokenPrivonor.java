/*
 * Writes and reads purchase tokens: encode builds a JSON object and base64url-encodes it, and
 * parse reverses this with the same flags, so tokens from encode parse back. parse keeps only the
 * SKU, quantity and order ID; the invoice ID and signature are written but never read here. Its
 * result has three outcomes: Left when decoding fails, Right empty when there is no usable SKU,
 * and Right with a value otherwise.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * A purchase token is base64url JSON: the SKU, the quantity, the original order ID when there is
 * one, the invoice ID and the signature.
 */
final class DecodedPurchaseTokenPrivonor {
    /**
     * Shared by encode and parse: URL-safe, with no padding and no line breaks.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private final NonEmptyString skuNe;
    private final int quantity;
    /**
     * Boxed so that null can mean the token carried no order_id.
     */
    private final Long originalOrderId;

    private DecodedPurchaseTokenPrivonor(NonEmptyString skuNe, int quantity, Long originalOrderId) {
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.originalOrderId = originalOrderId;
    }

    /**
     * A negative order ID means there is none.
     */
    static String encode(NonEmptyString skuNe, int quantity, long orderId, long invoiceId, UUID signature) {
        try {
            JSONObject json = new JSONObject()
                    .put("sku", skuNe != null ? skuNe.getString() : null)
                    .put("quantity", quantity)
                    .put("invoice_id", invoiceId)
                    .put("signature", signature.toString());
            // Only negative IDs are left out: 0 is written and -1 is not, and for -1 parse then
            // reports an empty original order ID.
            if (orderId >= 0) {
                json.put("order_id", orderId);
            }
            return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), FLAGS);
        } catch (Exception e) {
            // A null signature fails in the toString call above and is rethrown here, so encode
            // never returns null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empty for an empty token or one without a SKU; Left for one that doesn't decode.
     */
    static Either<Error, Optional<DecodedPurchaseTokenPrivonor>> parse(String purchaseToken) {
        if (!NonEmptyString.of(purchaseToken).isPresent()) {
            return Either.right(Optional.empty());
        }
        try {
            JSONObject json = new JSONObject(new String(Base64.decode(purchaseToken, FLAGS), StandardCharsets.UTF_8));
            // A missing quantity defaults to 1 and a missing sku gives empty. order_id is tested
            // with has, matching encode, which writes the key only for a non-negative ID.
            return Either.right(NonEmptyString.of(json.optString("sku")).map(sku -> new DecodedPurchaseTokenPrivonor(
                    sku,
                    json.optInt("quantity", 1),
                    json.has("order_id") ? json.optLong("order_id") : null
            )));
        } catch (Exception e) {
            // The whole token goes into the error message.
            return Either.left(Error.of(e, "Failed to decode a purchase token (token=%s)", purchaseToken));
        }
    }

    NonEmptyString getSkuNe() {
        return skuNe;
    }

    int getQuantity() {
        return quantity;
    }

    Optional<Long> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }

    @Override
    public String toString() {
        return StringUtils.format("sku=%s quantity=%d original_order_id=%s", skuNe, quantity, originalOrderId);
    }
}
