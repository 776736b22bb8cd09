/*
 * Wraps one Pagination, returned as stored and possibly null.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Metadata {
    private Pagination pagination;

    public Pagination getPagination() {
        return pagination;
    }
}
