package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's ListUtil: null-safe search and mapping over collections.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** Whether any item matches; false for a null collection. */
    public static <T> boolean exist(Collection<T> items, Predicate<? super T> match) {
        return find(items, match) != null;
    }

    /** The first matching item, or null. */
    public static <T> T find(Collection<T> items, Predicate<? super T> match) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (match.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** Every matching item, in order; empty for a null collection. */
    public static <T> List<T> findAll(Collection<T> items, Predicate<? super T> match) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (match.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Each item mapped through convert, in order; empty for a null collection. */
    public static <T, R> List<R> convertAll(Collection<T> items, Function<? super T, ? extends R> convert) {
        List<R> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                result.add(convert.apply(item));
            }
        }
        return result;
    }
}
