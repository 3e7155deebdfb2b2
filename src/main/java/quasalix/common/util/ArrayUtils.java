package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.AssertNonNullIfFalse;

/**
 * Helper methods for working with and manipulating arrays.
 * 
 */
public final class ArrayUtils {

    /**
     * Tests if an array is null or empty.
     * 
     * @param <T> type of the array's elements
     * @param toCheck array to be checked for nullity or empty (may be null)
     * 
     * @return True if the given array {@code toCheck} is null or empty
     */    
    @AssertNonNullIfFalse(value = "#0")
    public static <T> boolean isNullOrEmpty(T[] toCheck) {
    	// The short-circuit keeps length from being read on a null array. An array holding only
    	// null elements is not empty.
    	return toCheck == null || toCheck.length == 0;
    }

    @VisibleForTesting
    ArrayUtils() {
    }
}
