package quasalix.mapp.api.base;

import checkers.nullness.quals.Nullable;

/**
 * <p>
 * An object that has an external ID.
 * </p>
 */
public interface IObjectWithExternalID {
	
	/**
	 * <p>
	 * Gets the external ID of this object, if any
	 * </p>
	 */
	@Nullable
	public String getExtID ();
}
