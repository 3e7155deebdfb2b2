package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.Collection;

/**
 * General utility to test, compare and hash objects.
 * 
 * These methods are intended to be used to test and compare POJO's of arbitrary
 * types. The methods should be safe against null-ish parameters.
 */
public final class Objects {
    private static final int prime = 31;

    @VisibleForTesting
    Objects() {
        // No instances
    }

    /**
     * Return a value, possibly a defined default, keeping in mind that nullness
     * analysis does NOT guarantee not null
     * 
     * @param first
     *            The value to return if not {@code null}
     * @param second
     *            Default replacement
     * @return first if non-{@code null}, otherwise second
     */
    public static <T> T firstNonNull(@Nullable final T first, final T second) {
        // second is returned as is and may itself be null.
        return first == null ? second : first;
    }

    /**
     * Test if both Objects a and b are null, or a equals b
     * 
     * @param a
     *            an object to compare
     * @param b
     *            the other object to compare
     * @return if they are equal
     */
    public static boolean equal(@Nullable final Object a, @Nullable final Object b) {
        final boolean result;
        // Handles both-null and same-instance before equals is consulted.
        if (a == b) {
            result = true;
        } else if (a != null) {
            result = a.equals(b);
        } else {
            result = false;
        }
        return result;
    }

    public static boolean bothEqual(final @Nullable Object a, final @Nullable Object altA, final @Nullable Object b, final @Nullable Object altB) {
        return equal(a, altA) && equal(b, altB);
    }

    public static boolean allPairsEqual(final @Nullable Object a, final @Nullable Object altA, final @Nullable Object b, final @Nullable Object altB,
            final @Nullable Object c, final @Nullable Object altC) {
        return bothEqual(a, altA, b, altB) && equal(c, altC);
    }

    public static boolean allPairsEqual(final @Nullable Object a, final @Nullable Object altA, final @Nullable Object b, final @Nullable Object altB,
            final @Nullable Object c, final @Nullable Object altC, final @Nullable Object d, final @Nullable Object altD) {
        return allPairsEqual(a, altA, b, altB, c, altC) && equal(d, altD);
    }

    /**
     * Compares size plus containsAll, ignoring order and how often each element occurs. [x, x, y]
     * against [x, y, y] gives true.
     */
    public static boolean equalContent(final @Nullable Collection<?> a, final @Nullable Collection<?> b) {
        boolean result = false;
        if (a == b) {
            result = true; // Possibly both null?!
        } else {
            if (a != null && b != null) {
                if (a.size() == b.size()) {
                    result = a.containsAll(b);
                }
            }
        }
        return result;
    }

    /**
     * Elements are compared by identity, not equals. Two null arrays count as the same.
     */
    public static <T> boolean sameObjects(final @Nullable T[] a, final @Nullable T[] b) {
        boolean result = true;
        if (a != b) {
            if (a == null) {
                return false;
            } else if (b == null) {
                return false;
            } else if (a.length != b.length) {
                return false;
            } else {
                for (int i = 0; i < a.length; i++) {
                    if (a[i] != b[i]) {
                        return false;
                    }
                }
            }
        }
        return result;
    }

    public static boolean equal(final long a, final long b) {
        return a == b;
    }

    public static boolean equal(final int a, final int b) {
        return a == b;
    }

    public static boolean equal(final short a, final short b) {
        return a == b;
    }

    public static boolean equal(final byte a, final byte b) {
        return a == b;
    }

    public static int compare(final double a, final double b) {
        // NaN is neither greater nor less than anything, so it compares as 0 against every value.
        return a > b ? 1 : a < b ? -1 : 0;
    }

    public static int compare(final long a, final long b) {
        return a > b ? 1 : a < b ? -1 : 0;
    }

    public static int compare(final int a, final int b) {
        return a > b ? 1 : a < b ? -1 : 0;
    }

    public static int compare(final boolean a, final boolean b) {
        // false sorts before true.
        return a == b ? 0 : !a ? -1 : 1;
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a) {
        // null hashes to 0.
        return a == null ? 0 : a.hashCode();
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @param b
     *            The second object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a, final @Nullable Object b) {
        // Same formula as java.util.Arrays.hashCode over the same elements: (31 + h(a)) * 31 +
        // h(b). Two nulls give 961, and int overflow wraps silently.
        int result = hash(a) + prime;
        return result * prime + hash(b);
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @param b
     *            The second object to consider
     * @param c
     *            The third object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a, final @Nullable Object b, final @Nullable Object c) {
        // Continues the same chain, so three nulls give 31^3 = 29791.
        int result = hash(a) + prime;
        result = result * prime + hash(b);
        return result * prime + hash(c);
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @param b
     *            The second object to consider
     * @param c
     *            The third object to consider
     * @param d
     *            The fourth object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a, final @Nullable Object b, final @Nullable Object c, final @Nullable Object d) {
        int result = hash(a) + prime;
        result = result * prime + hash(b);
        result = result * prime + hash(c);
        return result * prime + hash(d);
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @param b
     *            The second object to consider
     * @param c
     *            The third object to consider
     * @param d
     *            The fourth object to consider
     * @param e
     *            The fifth object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a, final @Nullable Object b, final @Nullable Object c, final @Nullable Object d,
            final @Nullable Object e) {
        int result = hash(a) + prime;
        result = result * prime + hash(b);
        result = result * prime + hash(c);
        result = result * prime + hash(d);
        return result * prime + hash(e);
    }

    /**
     * Generate a hash code from all the input objects. Null-safe.
     * 
     * @param a
     *            The first object to consider
     * @param b
     *            The second object to consider
     * @param c
     *            The third object to consider
     * @param d
     *            The fourth object to consider
     * @param e
     *            The fifth object to consider
     * @param f
     *            The sixth object to consider
     * @return Hash code.
     */
    public static int hash(final @Nullable Object a, final @Nullable Object b, final @Nullable Object c, final @Nullable Object d,
            final @Nullable Object e, final @Nullable Object f) {
        int result = hash(a) + prime;
        result = result * prime + hash(b);
        result = result * prime + hash(c);
        result = result * prime + hash(d);
        result = result * prime + hash(e);
        return result * prime + hash(f);
    }

    /**
     * @param a
     *            A long to consider
     * @param b
     *            Another long to consider
     * @return Hash code.
     */
    public static int hash(final long a, final long b) {
        // >>> binds tighter than ^, so this folds the high 32 bits into the low ones, as
        // Long.hashCode does. For example, 1L << 32 folds to 1.
        int result = (int) (a ^ a >>> 32) + prime;
        return result * prime + (int) (b ^ b >>> 32);
    }

    /**
     * Calculate a simple hash for the given input values
     * 
     * @param a
     *            A long to consider
     * @param b
     *            Another long to consider
     * @param c
     *            A third long to consider
     * @return Hash code.
     */
    public static int hash(final long a, final long b, final long c) {
        int result = (int) (a ^ a >>> 32) + prime;
        result = result * prime + (int) (b ^ b >>> 32);
        return result * prime + (int) (c ^ c >>> 32);
    }

    /**
     * Calculate a simple hash for the given input values
     * 
     * @param a
     *            A long to consider
     * @param b
     *            Another long to consider
     * @param c
     *            A third long to consider
     * @param d
     *            A fourth long to consider
     * @return Hash code.
     */
    public static int hash(final long a, final long b, final long c, final long d) {
        int result = (int) (a ^ a >>> 32) + prime;
        result = result * prime + (int) (b ^ b >>> 32);
        result = result * prime + (int) (c ^ c >>> 32);
        return result * prime + (int) (d ^ d >>> 32);
    }

    /**
     * When this returns true, the nullness checker treats every argument as non-null afterwards.
     */
    @AssertNonNullIfTrue({ "#0", "#1" })
    public static boolean allNonNull(final @Nullable Object one, final @Nullable Object two) {
        return one != null && two != null;
    }

    public static boolean anyNonNull(final @Nullable Object one, final @Nullable Object two) {
        return one != null || two != null;
    }

    @AssertNonNullIfTrue({ "#0", "#1", "#2" })
    public static boolean allNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three) {
        return allNonNull(one, two) && three != null;
    }

    public static boolean anyNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three) {
        return anyNonNull(one, two) || three != null;
    }

    @AssertNonNullIfTrue({ "#0", "#1", "#2", "#3" })
    public static boolean allNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three, final @Nullable Object four) {
        return allNonNull(one, two, three) && four != null;
    }

    public static boolean anyNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three,
            final @Nullable Object four) {
        // Checked in pairs; any single non-null argument makes it true.
        return anyNonNull(one, two) || anyNonNull(three, four);
    }

    @AssertNonNullIfTrue({ "#0", "#1", "#2", "#3", "#4" })
    public static boolean allNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three, final @Nullable Object four,
            final @Nullable Object five) {
        return allNonNull(one, two, three) && allNonNull(four, five);
    }

    public static boolean anyNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three,
            final @Nullable Object four, final @Nullable Object five) {
        return anyNonNull(one, two, three) || anyNonNull(four, five);
    }

    @AssertNonNullIfTrue({ "#0", "#1", "#2", "#3", "#4", "#5" })
    public static boolean allNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three, final @Nullable Object four,
            final @Nullable Object five, final @Nullable Object six) {
        return allNonNull(one, two, three) && allNonNull(four, five, six);
    }

    public static boolean anyNonNull(final @Nullable Object one, final @Nullable Object two, final @Nullable Object three,
            final @Nullable Object four, final @Nullable Object five, final @Nullable Object six) {
        return anyNonNull(one, two, three) || anyNonNull(four, five, six);
    }

    public static <T extends Comparable<T>> int safeCompareTo(final @Nullable T o1, final @Nullable T o2) {
        // Nulls sort before any value. The identity test returns 0 for two nulls without calling
        // compareTo.
        return o1 == o2 ? 0 : o1 == null ? -1 : o2 == null ? 1 : o1.compareTo(o2);
    }

    public static int signum(final int toCheck) {
        return toCheck > 0 ? 1 : toCheck < 0 ? -1 : 0;
    }

    @Nullable
    public static <T> T tryCast(final Object someObj, final Class<T> toCastTo) {
        // Null both for a null input and for a type mismatch, since Class.cast throws
        // ClassCastException there; the two cases look the same to callers.
        if (someObj != null) {
            try {
                return toCastTo.cast(someObj);
            } catch (final Exception e) {
                return null;
            }
        }
        return null;
    }
}
