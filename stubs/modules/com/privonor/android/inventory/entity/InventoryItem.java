// Stand-in for the inventory module's owned item.
package com.privonor.android.inventory.entity;

public final class InventoryItem {
    private final String sku;
    private final int quantity;
    private final Long orderId;

    public InventoryItem(String sku, int quantity, Long orderId) {
        this.sku = sku;
        this.quantity = quantity;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getQuantity() {
        return quantity;
    }

    public Long getOrderId() {
        return orderId;
    }
}
