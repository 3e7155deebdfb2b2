/*
 * Orders two non-null Comparable values by their own compareTo, passing that result through
 * Objects.signum before returning it.
 */
package quasalix.common.util;

import checkers.nullness.quals.NonNull;

public final class ComparableAscendingComparator<V extends Comparable<V>> extends SafeAscendingComparator<V> {

	private static final long serialVersionUID = -7943858817831324602L;

	@Override
	protected int compareNonNullAsc(@NonNull V o1, @NonNull V o2) {
		return Objects.signum(o1.compareTo(o2));
	}

}
