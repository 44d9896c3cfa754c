/*
 * Static-only helper; the private constructor blocks instances.
 */
package com.privonor.android.mobile;

import java.util.Locale;

final class StringUtils {
    private StringUtils() {
    }

    /**
     * Formats with the root locale, so numbers read the same on every device. A pattern without
     * arguments is returned as it is, since pre-built text may hold a '%'.
     */
    public static String format(String format, Object... args) {
        // format("50%") comes back untouched, while format("%d%%", 5) gives "5%".
        return args.length == 0 ? format : String.format(Locale.ROOT, format, args);
    }
}
