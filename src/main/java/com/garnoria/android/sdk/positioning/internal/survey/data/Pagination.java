/*
 * Item and page totals of a paged result, as longs that read 0 when never set.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Pagination {
    private long total;

    public long getTotal() {
        return total;
    }

    public long getTotalPage() {
        return totalPage;
    }

    private long totalPage;
}
