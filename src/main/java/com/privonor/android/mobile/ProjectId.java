/*
 * Wraps the int project ID, which callers read through value and which prints as the bare number.
 */
package com.privonor.android.mobile;

/**
 * The store project's numeric ID.
 */
public final class ProjectId {
    public final int value;

    public ProjectId(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
