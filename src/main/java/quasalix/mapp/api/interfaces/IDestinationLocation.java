package quasalix.mapp.api.interfaces;

import quasalix.common.id.IdFor;
import quasalix.mapp.api.base.ILanguage;

import checkers.nullness.quals.Nullable;

import java.util.List;

/**
 * <p>
 * A location at which a destination can be found
 * </p>
 */
public interface IDestinationLocation {
	
	/**
	 * Not marked Nullable, so every destination location belongs to a destination. That
	 * destination's getDestinationLocations lists it.
	 */
	public IDestination getDestination();
	
	/**
	 * May be null. calculateDestClassForDestLocation on the data API can also return null.
	 */
	@Nullable
	public IDestinationClass getDestinationClass();
	
	/**
	 * Gets a custom message to display when told to go there, providing instructional
	 * information on how to get to the destination once there.
	 */
	@Nullable
	public String getInstructionalTextForLanguage (IdFor<ILanguage> language, @Nullable IdFor<ILanguage> fallbackLanguage);
	
	/**
	 * Gets every language that this has instructional text set in.
	 */
	public List<IdFor<ILanguage>> getInstructionalTextLanguages ();
	
	/**
	 * Not marked Nullable. It can be passed wherever the path methods take an ILocation.
	 */
	public ILocation getLocation ();
	
	/**
	 * A location to be pathed via on the way to this destination location, or null
	 * if there is none.
	 */
	@Nullable
	public ILocation getViaLocation ();
}
