// Stand-in for the payments module's navigation event bus.
package com.privonor.android.payments.ui.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NavigationEventManager {
    public interface IEventListener {
        void onNavigationEvent(NavigationEvent event);
    }

    private static final List<IEventListener> LISTENERS = new CopyOnWriteArrayList<>();

    private NavigationEventManager() {
    }

    public static void addListener(IEventListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(IEventListener listener) {
        LISTENERS.remove(listener);
    }

    public static void dispatch(NavigationEvent event) {
        for (IEventListener listener : LISTENERS) {
            listener.onNavigationEvent(event);
        }
    }
}
