// Stand-in for the inventory module's page of owned items.
package com.privonor.android.inventory.entity;

import java.util.List;

public final class InventoryItemsResponse {
    private final List<InventoryItem> items;
    private final boolean hasMore;

    public InventoryItemsResponse(List<InventoryItem> items, boolean hasMore) {
        this.items = items;
        this.hasMore = hasMore;
    }

    public List<InventoryItem> getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
