/*
 * Decodes JWTs once and keeps the claims, first in an access-ordered map capped in size and then
 * as files named by the token's SHA-256 hex digest. A token seen in an earlier launch is read back
 * from its file instead of being decoded again. The methods that touch the map and the files are
 * synchronized on the instance, and shutdown stops caching and prunes expired files.
 */
package com.privonor.android.mobile;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded JWTs, kept in memory (least recently used first out) and in a folder, keyed by a hash
 * of the token, so a token stored across launches isn't decoded again.
 */
final class JWTCache {
    private static final int DEFAULT_MAX_ENTRIES = 32;

    private final File directory;
    private final Map<String, DecodedJWT> memory;
    /**
     * Set only by shutdown and never cleared, so a cache that has been shut down stays uncached.
     */
    private boolean shutdown;

    private JWTCache(File directory, int maxEntries) {
        this.directory = directory;
        // The access-order flag (true) moves an entry to the end on each get, so removeEldestEntry
        // drops the least recently read one. With a cap of 32, the 33rd distinct put evicts one
        // entry.
        this.memory = new LinkedHashMap<String, DecodedJWT>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, DecodedJWT> eldest) {
                return size() > maxEntries;
            }
        };
    }

    /**
     * A max entry count of 0 or less takes the default; a null folder is one in the app's cache
     * folder. Fails when the folder can't be made.
     */
    static Either<Error, JWTCache> create(Context context, int maxEntries, File directory) {
        File folder = directory != null ? directory : new File(context.getCacheDir(), "privonor-jwt");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return Either.left(Error.of("Failed to create the JWT cache folder (%s)", folder));
        }
        return Either.right(new JWTCache(folder, maxEntries > 0 ? maxEntries : DEFAULT_MAX_ENTRIES));
    }

    /**
     * Once shut down, tokens are still decoded but no longer cached.
     */
    synchronized Either<Error, DecodedJWT> decode(String token) {
        if (shutdown) {
            return DecodedJWT.decode(token);
        }
        // Hashing turns any token into a key of 64 hex characters, which is usable as a file name
        // whatever the token holds.
        String key = hash(token);
        DecodedJWT cached = memory.get(key);
        if (cached != null) {
            return Either.right(cached);
        }
        File file = new File(directory, key);
        Either<Error, DecodedJWT> decoded;
        try {
            // Any failure reading or parsing the file, including a missing file, falls back to
            // decoding the token.
            decoded = Either.right(read(file));
        } catch (Exception e) {
            decoded = DecodedJWT.decode(token);
            // Only a successful decode is written to disk, and a failed write only logs, so the
            // returned result is unaffected.
            decoded.voidFold(error -> { }, jwt -> write(file, jwt));
        }
        // A failed decode is not kept, so the same bad token is decoded again on each call.
        decoded.voidFold(error -> { }, jwt -> memory.put(key, jwt));
        return decoded;
    }

    /**
     * Forgets what is in memory and deletes the entries of tokens that have expired.
     */
    synchronized void shutdown() {
        shutdown = true;
        memory.clear();
        File[] files = directory.listFiles();
        for (File file : files != null ? files : new File[0]) {
            try {
                DecodedJWT jwt = read(file);
                // A token without an expiry claim is kept; files that can't be read are logged and
                // left in place.
                if (jwt.getExpiryTime().map(ExpiryTime::isPast).orElse(false)) {
                    Files.delete(file.toPath());
                }
            } catch (Exception e) {
                Logger.debug("Failed to clean up a JWT cache entry (%s)", file);
            }
        }
    }

    private static DecodedJWT read(File file) throws Exception {
        return DecodedJWT.fromClaims(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    private static void write(File file, DecodedJWT jwt) {
        try {
            Files.write(file.toPath(), jwt.getClaims().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.debug("Failed to write a JWT cache entry (%s)", file);
        }
    }

    private static String hash(String token) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits; for example, 10 gives "0a" and -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
