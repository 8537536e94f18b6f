/*
 * Stand-in for the maker's shared data library (io.toro.common.data), which no registry serves:
 * a request for the page of the given number (from 0) and size.
 */
package io.toro.common.data;

public final class Pageable {

    private final int pageNumber;
    private final int pageSize;

    public Pageable(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return pageNumber * pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }
}
