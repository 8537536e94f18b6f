/*
 * Stand-in for the maker's shared data library (io.toro.common.data), which no registry serves:
 * a page holding its content and the total count of all pages.
 */
package io.toro.common.data;

import java.util.List;

public class DefaultPage<T> implements Page<T> {

    private final List<T> content;
    private final long totalElements;

    // The request is not kept: no caller reads it back
    public DefaultPage(List<T> content, Pageable pageable, long totalElements) {
        this.content = content;
        this.totalElements = totalElements;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public long getTotalElements() {
        return totalElements;
    }
}
