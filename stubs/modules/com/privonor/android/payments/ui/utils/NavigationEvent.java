// Stand-in for the payments module's page navigation events.
package com.privonor.android.payments.ui.utils;

public abstract class NavigationEvent {
    public static final class LoadingFinished extends NavigationEvent {
        public LoadingFinished() {
        }
    }

    public static final class LoadingFailed extends NavigationEvent {
        public LoadingFailed() {
        }
    }

    public static final class LoadingAborted extends NavigationEvent {
        public LoadingAborted() {
        }
    }
}
