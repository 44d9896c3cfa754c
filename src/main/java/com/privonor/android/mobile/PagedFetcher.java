/*
 * Gathers a paged listing by calling the page function with an offset and page size, then, on the
 * executor, either asking for the next page or completing one shared future with every item. The
 * gathered list is shared across steps, but each step runs only after the previous page's future
 * completes, so only one step touches it at a time. FetchResult is how the page function says
 * whether more pages follow.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/**
 * Fetches page after page until a page says it is the last one. A page that fails or comes back
 * empty also ends the fetch, keeping what was gathered. Nothing gathered at all gives an empty
 * outcome.
 */
final class PagedFetcher {
    private PagedFetcher() {
    }

    public static <T> CompletableFuture<Optional<List<T>>> fetch(int pageSize, ExecutorService execService, BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> page) {
        CompletableFuture<Optional<List<T>>> result = new CompletableFuture<>();
        // The first page is at offset 0; the future is returned before any page has completed.
        fetchPage(0, pageSize, new ArrayList<>(), execService, page, result);
        return result;
    }

    private static <T> void fetchPage(int offset, int pageSize, List<T> gathered, ExecutorService execService, BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> page, CompletableFuture<Optional<List<T>>> result) {
        CompletableFuture<FetchResult<T>> pageFuture;
        try {
            pageFuture = page.apply(offset, pageSize);
        } catch (RuntimeException e) {
            // A page function that throws is treated like a failed page, so the fetch still
            // completes.
            pageFuture = CompletableFuture.failedFuture(e);
        }
        pageFuture.whenCompleteAsync((fetchResult, cause) -> {
            FetchResult<T> current = cause == null ? fetchResult : FetchResult.forFinished();
            gathered.addAll(current.items);
            // With page size 50, pages start at 0, 50, 100 and so on; an empty page ends the fetch
            // even when it claims more, so an endless hasMore can't loop forever.
            if (current.hasMore && !current.items.isEmpty()) {
                fetchPage(offset + pageSize, pageSize, gathered, execService, page, result);
            } else {
                // The list handed out is the gathered list itself, not a copy.
                result.complete(gathered.isEmpty() ? Optional.empty() : Optional.of(gathered));
            }
        }, execService);
    }

    public static final class FetchResult<T> {
        private final List<T> items;
        private final boolean hasMore;

        private FetchResult(List<T> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }

        public static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(Collections.emptyList(), false);
        }

        public static <T> FetchResult<T> forFinished(List<T> items) {
            return new FetchResult<>(items, false);
        }

        public static <T> FetchResult<T> forContinue(List<T> items) {
            return new FetchResult<>(items, true);
        }
    }
}
