/*
 * Stand-in for the maker's shared data library (io.toro.common.data), which no registry serves:
 * only what the tracker and its callers use of a page of results.
 */
package io.toro.common.data;

import java.util.Collections;
import java.util.List;

public interface Page<T> {

    static <T> Page<T> empty() {
        return new DefaultPage<>(Collections.emptyList(), null, 0L);
    }

    List<T> getContent();

    long getTotalElements();
}
