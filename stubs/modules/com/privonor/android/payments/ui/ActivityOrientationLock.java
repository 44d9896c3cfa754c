// Stand-in for the payments module's page orientation lock.
package com.privonor.android.payments.ui;

public enum ActivityOrientationLock { PORTRAIT, LANDSCAPE }
