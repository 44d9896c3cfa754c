// Stand-in for the inventory module: the user's owned items, in memory.
package com.privonor.android.inventory;

import com.privonor.android.inventory.entity.InventoryItem;
import com.privonor.android.inventory.entity.InventoryItemsResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XInventory {
    public static final class InventoryException extends Exception {
        public InventoryException(String message) {
            super(message);
        }
    }

    /** Keyed by sku, in the order each sku was first added; items at quantity 0 stay but are not listed. */
    private static final Map<String, InventoryItem> ITEMS = new LinkedHashMap<>();
    private static int projectId;
    private static String token;

    private XInventory() {
    }

    public static synchronized void init(int projectId, String token) {
        if (projectId <= 0 || token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid project ID or token");
        }
        XInventory.projectId = projectId;
        XInventory.token = token;
    }

    private static void checkInit() throws InventoryException {
        if (token == null) {
            throw new InventoryException("Not initialized");
        }
    }

    public static synchronized InventoryItemsResponse getItems(int offset, int limit) throws InventoryException {
        checkInit();
        List<InventoryItem> owned = new ArrayList<>();
        for (InventoryItem item : ITEMS.values()) {
            if (item.getQuantity() > 0) {
                owned.add(item);
            }
        }
        List<InventoryItem> page = new ArrayList<>();
        boolean hasMore = false;
        if (limit > 0) {
            long end = (long) offset + limit;
            for (int i = Math.max(0, offset); i < owned.size() && i < end; i++) {
                page.add(owned.get(i));
            }
            hasMore = end < owned.size();
        }
        return new InventoryItemsResponse(page, hasMore);
    }

    public static synchronized void consumeItem(String sku, int quantity) throws InventoryException {
        checkInit();
        if (quantity < 1) {
            throw new InventoryException("Invalid quantity (quantity=" + quantity + ")");
        }
        InventoryItem item = sku == null ? null : ITEMS.get(sku);
        if (item == null || item.getQuantity() < quantity) {
            throw new InventoryException("Item not owned (sku=" + sku + ")");
        }
        ITEMS.put(sku, new InventoryItem(sku, item.getQuantity() - quantity, item.getOrderId()));
    }

    public static synchronized void addItem(String sku, int quantity, Long orderId) {
        InventoryItem item = ITEMS.get(sku);
        int owned = item == null ? 0 : item.getQuantity();
        Long order = orderId != null || item == null ? orderId : item.getOrderId();
        ITEMS.put(sku, new InventoryItem(sku, owned + quantity, order));
    }

    public static synchronized int getQuantity(String sku) {
        InventoryItem item = ITEMS.get(sku);
        return item == null ? 0 : item.getQuantity();
    }

    public static synchronized void reset() {
        ITEMS.clear();
        projectId = 0;
        token = null;
    }
}
