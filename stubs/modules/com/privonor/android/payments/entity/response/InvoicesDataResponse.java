// Stand-in for the payments module's invoice status holder.
package com.privonor.android.payments.entity.response;

public final class InvoicesDataResponse {
    private InvoicesDataResponse() {
    }

    /** The constant order is the wire mapping: the wire value is the 1-based index. */
    public enum Status {
        CREATED, PROCESSING, DONE, CANCELED, FAILED;

        public boolean isFinishedStatus() {
            return this == DONE || this == CANCELED || this == FAILED;
        }
    }
}
