/*
 * Static helpers that build small HashMaps from key-value pairs, add an entry only when key or
 * value pass a null or emptiness test, fetch-or-create list values, and test a map for null or
 * empty. The add helpers return whether they put anything, so callers can branch on it.
 */
package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.AssertNonNullIfFalse;
import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapUtils {
    @VisibleForTesting
    MapUtils() {
        // No instances
    }

    /**
     * Null values are stored; if key1 equals key2 the second put wins, leaving one entry holding
     * val2.
     */
    public static <K, V> Map<K, V> createFrom(final K key1, final @Nullable V val1, final K key2, final @Nullable V val2) {
        final Map<K, V> out = new HashMap<K, V>();
        out.put(key1, val1);
        out.put(key2, val2);
        return out;
    }

    /**
     * Each pair goes in only if both its key and value are non-null, so the map may come back
     * empty.
     */
    public static <K, V> Map<K, V> perhapsCreateFrom(final @Nullable K key1, final @Nullable V val1, final @Nullable K key2,
            final @Nullable V val2) {
        final Map<K, V> out = new HashMap<K, V>();
        if (Objects.allNonNull(key1, val1)) {
            out.put(key1, val1);
        }
        if (Objects.allNonNull(key2, val2)) {
            out.put(key2, val2);
        }
        return out;
    }

    public static <K, V> Map<K, V> createFrom(final K key1, final @Nullable V val1, final K key2, final @Nullable V val2, final K key3,
            final @Nullable V val3) {
        final Map<K, V> out = createFrom(key1, val1, key2, val2);
        out.put(key3, val3);
        return out;
    }

    /**
     * Only the key is tested; a null value is still put.
     */
    public static <V> boolean addIfKeyNotEmpty(final Map<String, ? super V> toAddTo, final String key, final V value) {
        final boolean added;
        if (!StringUtil.isNullOrEmpty(key)) {
            toAddTo.put(key, value);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    @AssertNonNullIfTrue({ "#1", "#2" })
    public static <V> boolean addIfKeyValueNotEmpty(final Map<String, ? super V> toAddTo, final String key, final @Nullable V value) {
        boolean added;
        if (!StringUtil.isNullOrEmpty(key) && value != null) {
            toAddTo.put(key, value);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    @AssertNonNullIfTrue({ "#1", "#2" })
    public static <K, V> boolean addIfKeyValueNotNull(final Map<? super K, ? super V> toAddTo, final @Nullable K key,
            final @Nullable V value) {
        boolean added;
        if (key != null && value != null) {
            toAddTo.put(key, value);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    /**
     * Get-or-create: a missing key, or one mapped to null, gets a new ArrayList stored in the map,
     * so later adds to the returned list show up under that key.
     */
    public static <K, V> List<V> extractList(final Map<K, List<V>> from, final K key) {
        List<V> result = from.get(key);
        if (result == null) {
            result = new ArrayList<V>();
            from.put(key, result);
        }
        return result;
    }

    @AssertNonNullIfFalse("#0")
    public static boolean isNullOrEmpty(final @Nullable Map<?, ?> toTest) {
        return toTest == null || toTest.isEmpty();
    }
}
