// Stand-in for the store module's payment browser kind.
package com.privonor.android.store.entity.request.payment;

public enum BrowserType { EXTERNAL, WEB_VIEW, CUSTOM_TABS, TRUSTED_WEB_ACTIVITY }
