/*
 * Comparator base that orders null after any non-null value, the reverse of the ascending base;
 * identical references compare equal, and compareNonNullDesc gets only two non-null values that
 * are not the same reference.
 */
package quasalix.common.util;

import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.Comparator;

public abstract class SafeDescendingComparator<V extends Object> implements Comparator<V>, Serializable {
    private static final long serialVersionUID = -3096952754259011325L;

    @Override
    public int compare(final @Nullable V o1, final @Nullable V o2) {
        return o1 == o2 ? 0 : o1 == null ? 1 : o2 == null ? -1 : compareNonNullDesc(o1, o2);
    }

    protected abstract int compareNonNullDesc(@NonNull V o1, @NonNull V o2);

}
