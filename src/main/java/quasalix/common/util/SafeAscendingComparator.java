/*
 * Comparator base that orders null before any non-null value and treats identical references,
 * including two nulls, as equal; subclasses compare only non-null values in compareNonNullAsc.
 */
package quasalix.common.util;

import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.Comparator;

public abstract class SafeAscendingComparator<V> implements Comparator<V>, Serializable {
    private static final long serialVersionUID = 9203418415102864211L;

    @Override
    public int compare(final @Nullable V o1, final @Nullable V o2) {
        return o1 == o2 ? 0 : o1 == null ? -1 : o2 == null ? 1 : compareNonNullAsc(o1, o2);
    }

    protected abstract int compareNonNullAsc(@NonNull V o1, @NonNull V o2);

}
