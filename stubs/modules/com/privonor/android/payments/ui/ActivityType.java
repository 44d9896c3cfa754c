// Stand-in for the payments module's kind of page activity.
package com.privonor.android.payments.ui;

public enum ActivityType { WEB_VIEW, CUSTOM_TABS, TRUSTED_WEB_ACTIVITY }
