package quasalix.common.id;

import checkers.nullness.quals.Nullable;

/**
 * Cache of previously used {@link IdFor} instances by a key.
 * 
 * @param <K> type of key used to lookup a given {@link IdFor} instance
 * @param <T> type for which the {@link IdFor} represents an identifier
 */
public interface IdForCache<K, T> {

	/**
	 * Retrieve an {@link IdFor} for a given {@code key}
	 * 
	 * @param key key for which {@link IdFor} to be retrieved (may be null)
	 * 
	 * @return an {@link IdFor} for the given key.  May be null if no {@link IdFor} has been registered for the given key.
	 */
	@Nullable
	public IdFor<T> lookup(K key);

	/**
	 * Register the given {@link IdFor} in the cache for future access
	 * 
	 * @param key key which the {@link IdFor} was registered under
	 * @param idFor {@link IdFor} that is being cached (must not be null)
	 */
	public void register(K key, IdFor<T> idFor);

}
