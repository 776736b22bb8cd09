/*
 * One page of Trace items together with the Pagination that gives totals across pages.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

import java.util.List;

public class TracesResponse {
    private List<Trace> content;
    private Pagination pagination;

    public List<Trace> getContent() {
        return content;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
