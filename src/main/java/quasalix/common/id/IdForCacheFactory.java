package quasalix.common.id;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.util.Objects;

import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for retrieving cached instances of {@link IdForCache}
 * 
 */
public final class IdForCacheFactory {

    /**
     * Reused for every lookup to avoid allocating a key. It is only changed inside synchronized
     * (CACHE) and is never stored in the map.
     */
    private static final TypeKey LOOKUP_KEY = new TypeKey(String.class, String.class);
    private static final Map<TypeKey, IdForCache<?, ?>> CACHE = new HashMap<TypeKey, IdForCache<?, ?>>();


    /**
     * Retrieve (or create) an instance of a {@link IdForCache} that matches the key and {@link IdFor} type.
     * 
     * <p>
     *    Instances are cached and reused by each unique combination of key and {@link IdFor} type.
     *    Only a single instance of a {@link IdForCache} will ever be returned for a given (key,{@link IdFor}) type combination.
     *    If either type is null, a new uncached instance is returned.
     * </p>
     * 
     * @param clazzK class type for the key (may be null)
     * @param clazzT class type for the {@link IdFor} instances being cached (may be null)   
     * 
     * @return {@link IdForCache} for the given key and {@link IdFor} type (never null)
     */
    public static <K, T> IdForCache<K, T> createCache(@Nullable Class<K> clazzK, @Nullable Class<T> clazzT) {

        IdForCache<K, T> cache;
        // Without both classes there is nothing to share the cache under, so the caller gets a
        // fresh cache that no other caller sees.
        if (Objects.allNonNull(clazzK, clazzT)) {
            synchronized (CACHE) {
                LOOKUP_KEY.keyType = clazzK;
                LOOKUP_KEY.idForType = clazzT;

                @SuppressWarnings("unchecked")
                IdForCache<K,T> possibleMatch = (IdForCache<K, T>) CACHE.get(LOOKUP_KEY);
                if (possibleMatch != null) {
                    cache = possibleMatch;
                } else {
                    // A fresh key is stored because LOOKUP_KEY is repointed on the next call, and
                    // changing a stored key would corrupt that entry's hash.
                    TypeKey newKey = new TypeKey(clazzK, clazzT);
                    IdForCache<K, T> newValue = new IdForCacheImpl<K, T>();
                    CACHE.put(newKey,  newValue);
                    cache = newValue;
                }
            }
        } else {
            cache = new IdForCacheImpl<K, T>();
        }

        return cache;
    }

    @VisibleForTesting
    IdForCacheFactory() {
    }

    /**
     * Backed by a HashMap, so a null key works, and registering an existing key replaces the
     * earlier IdFor.
     */
    private static final class IdForCacheImpl<K, T> implements IdForCache<K, T> {
        private final Map<K, IdFor<T>> keys = new HashMap<K, IdFor<T>>();

        @Override
        @Nullable
        public synchronized IdFor<T> lookup(K key) {
            return keys.get(key);
        }

        @Override
        public synchronized void register(K key, IdFor<T> idFor) {
            keys.put(key, idFor);
        }
    }

    @VisibleForTesting
    static final class TypeKey {

        /**
         * Not final so that LOOKUP_KEY can be repointed. Both fields feed hashCode and equals, so
         * keys held in CACHE must never change.
         */
        Class<?> keyType;
        Class<?> idForType;

        public TypeKey(Class<?> keyType, Class<?> idForType) {
            this.keyType = keyType;
            this.idForType = idForType;
        }

        @Override
        public String toString() {
            return keyType + "--" + idForType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(keyType, idForType);
        }

        @Override
        @AssertNonNullIfTrue(value = "#0")
        public boolean equals(@Nullable Object other) {
            boolean isExactlyMe = true;
            if (other != this) {
                if (other == null) {
                    isExactlyMe = false;
                } else if (other instanceof TypeKey) {
                    TypeKey check = (TypeKey) other;
                    isExactlyMe = Objects.equal(keyType, check.keyType) && Objects.equal(idForType, check.idForType);
                } else {
                    isExactlyMe = false;
                }
            }

            return isExactlyMe;
        }
    }
}
