/*
 * Pairs a catalog item from the items response with the locale its price applies to; the locale
 * may be absent.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A catalog item with the locale its price is shown in.
 */
final class FetchedVirtualItem {
    private final VirtualItemsResponse.VirtualItem virtualItem;
    private final Locale locale;

    FetchedVirtualItem(VirtualItemsResponse.VirtualItem virtualItem, Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    VirtualItemsResponse.VirtualItem getVirtualItem() {
        return virtualItem;
    }

    Optional<Locale> getLocale() {
        // A null locale given to the constructor comes back as an empty Optional rather than null.
        return Optional.ofNullable(locale);
    }
}
