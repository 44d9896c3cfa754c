// Stand-in for the payments module's page cache: one folder under the app's cache dir.
package com.privonor.android.payments.caching;

import android.content.Context;

import java.io.File;

public final class PayStationCache {
    public static final Companion Companion = new Companion();

    private final File directory;

    private PayStationCache(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public static final class Companion {
        private PayStationCache instance;

        private Companion() {
        }

        public synchronized PayStationCache getInstance(Context context) {
            if (instance == null) {
                File dir = new File(context.getApplicationContext().getCacheDir(), "paystation");
                dir.mkdirs();
                instance = new PayStationCache(dir);
            }
            return instance;
        }
    }
}
