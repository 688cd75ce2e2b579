/*
 * Stand-in of the host platform's comparator of map keys by their values
 * (com.talrarex.util.comparators.MapValueComparator): keys with equal values are ordered by
 * the keys themselves, so distinct keys never compare equal.
 */
package com.talrarex.util.comparators;

import java.util.Comparator;
import java.util.Map;

public class MapValueComparator implements Comparator<Object> {

    private final Map<?, ?> base;

    public MapValueComparator(Map<?, ?> base) {
        this.base = base;
    }

    @Override
    public int compare(Object a, Object b) {
        int result = compareValues(base.get(a), base.get(b));
        return result != 0 ? result : compareValues(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            int result = ((String) a).compareToIgnoreCase((String) b);
            return result != 0 ? result : ((String) a).compareTo((String) b);
        }
        return ((Comparable) a).compareTo(b);
    }
}
