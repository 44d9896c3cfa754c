/*
 * Runs each applied query profile as a fixed-rate task on one daemon scheduler thread; every tick
 * polls the server asynchronously with the project and token last given to start, and hands each
 * new event in the reply to all listeners. Ticks skip the query while no token is set or the app
 * lacks focus. The object's lock guards the profile map, the project, the token and the shutdown
 * flag, while listeners and delivered IDs sit in concurrent collections because pool threads read
 * them. A consumed event is then marked on the server with the same token the poll used.
 */
package com.privonor.android.mobile;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Polls the events server per the query profiles applied to it, while the app has focus and once
 * started with a token. Each event reaches every listener once per client; when a listener
 * consumes it, it is marked processed on the server.
 */
final class PrivonorEventManager {
    /**
     * A listener returns CONSUME to have the event marked processed; an empty result leaves it
     * unmarked.
     */
    enum ListenerResult {
        CONSUME
    }

    interface Listener {
        Optional<ListenerResult> onEvent(PrivonorEvent event);
    }

    private final ConfigWithoutIntegration.Common common;
    private final FocusMonitor focusMonitor;
    private final ThreadPool threadPool;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Event IDs already handed to listeners, kept for the manager's lifetime, so this instance
     * never delivers the same ID twice.
     */
    private final Set<Integer> deliveredEventIds = ConcurrentHashMap.newKeySet();
    private final Map<String, ScheduledFuture<?>> profiles = new HashMap<>();
    /**
     * One thread runs every profile, so ticks never overlap; as a daemon it doesn't keep the
     * process alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "privonor-events");
        thread.setDaemon(true);
        return thread;
    });

    private ProjectId projectId;
    private AuthToken authToken;
    private boolean shutdown;

    PrivonorEventManager(ConfigWithoutIntegration.Common common, FocusMonitor focusMonitor, ThreadPool threadPool) {
        this.common = common;
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /**
     * Replaces any profile of that name. A profile with a timeout or a max tick count removes
     * itself once either is reached.
     */
    synchronized void applyQueryProfile(String name, EventQueryProfile profile) {
        if (shutdown) {
            return;
        }
        // The earlier profile's future is cancelled without interrupting a tick in progress.
        Optional.ofNullable(profiles.remove(name)).ifPresent(future -> future.cancel(false));
        long appliedAt = System.currentTimeMillis();
        AtomicInteger ticks = new AtomicInteger();
        // The first tick comes one period after applying, not at once; a period of zero or less
        // makes scheduleAtFixedRate throw.
        long period = profile.getPeriod().getPeriodMillis();
        profiles.put(name, scheduler.scheduleAtFixedRate(() -> {
            // A limit of zero or less means no limit. With a max tick count of 3, runs one to
            // three poll and the fourth run removes the profile before polling.
            boolean timedOut = profile.getTimeoutMillis() > 0 && System.currentTimeMillis() - appliedAt >= profile.getTimeoutMillis();
            boolean ticksUsedUp = profile.getMaxTickCount() > 0 && ticks.get() >= profile.getMaxTickCount();
            if (timedOut || ticksUsedUp) {
                removeProfile(name);
                return;
            }
            // The tick is counted before poll, even when poll then skips the query for lack of a
            // token or focus.
            ticks.incrementAndGet();
            poll();
        }, period, period, TimeUnit.MILLISECONDS));
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Polling uses this project and token from now on. Fails once shut down.
     */
    synchronized Either<Error, Unit> start(ProjectId projectId, AuthToken authToken) {
        if (shutdown) {
            return Either.left(Error.of("The event manager has been shut down"));
        }
        this.projectId = projectId;
        this.authToken = authToken;
        Logger.debug("Started the event manager (project_id=%d)", projectId.value);
        return Either.right(Unit.getInstance());
    }

    synchronized void shutdown() {
        shutdown = true;
        // shutdownNow stops every profile task, so the futures are dropped rather than cancelled
        // one by one.
        profiles.clear();
        scheduler.shutdownNow();
    }

    private synchronized void removeProfile(String name) {
        // Also called from a profile's own tick, where cancelling its future stops any later runs.
        Optional.ofNullable(profiles.remove(name)).ifPresent(future -> future.cancel(false));
        Logger.debug("Event query profile '%s' has ended", name);
    }

    private void poll() {
        ProjectId currentProjectId;
        AuthToken currentToken;
        // Both are read together under the lock, so a concurrent start can't pair one project with
        // another token.
        synchronized (this) {
            currentProjectId = projectId;
            currentToken = authToken;
        }
        if (currentToken == null || !focusMonitor.hasFocus()) {
            return;
        }
        // Timing is only measured in debug mode.
        StartStopWatch watch = common.isDebugEnabled() ? new StartStopWatch() : null;
        FutureUtils.voidFold(
                Server.queryEventsAsync(currentProjectId, currentToken, threadPool.getExecutorService()),
                error -> Logger.errorD("Failed to query events: %s", error),
                events -> {
                    if (watch != null) {
                        watch.stop("[Events] Queried events", Logger::verbose);
                    }
                    deliver(events, currentToken);
                },
                threadPool.getExecutorService()
        );
    }

    private void deliver(JSONArray events, AuthToken token) {
        for (int i = 0; i < events.length(); i++) {
            PrivonorEvent event = new PrivonorEvent(events.optJSONObject(i));
            // optJSONObject gives null for entries that aren't objects, and that check comes
            // before getId; add returns false for an ID seen before, which skips the event.
            if (event.getJson() == null || !deliveredEventIds.add(event.getId())) {
                continue;
            }
            boolean consumed = false;
            for (Listener listener : listeners) {
                // |= does not short-circuit, so every listener sees the event even after one has
                // consumed it.
                consumed |= listener.onEvent(event).filter(result -> result == ListenerResult.CONSUME).isPresent();
            }
            if (consumed) {
                // The marking runs asynchronously and only logs its outcome.
                FutureUtils.voidFold(
                        Server.markEventAsync(token, event.getId(), threadPool.getExecutorService()),
                        error -> Logger.errorD("Failed to mark an event as processed (event_id=%d): %s", event.getId(), error),
                        eventId -> Logger.debug("Marked an event as processed (event_id=%d)", eventId),
                        threadPool.getExecutorService()
                );
            }
        }
    }
}
