package quasalix.mapp.api;

import quasalix.mapp.api.interfaces.IDestination;
import quasalix.mapp.api.interfaces.IDestinationLocation;
import quasalix.mapp.api.interfaces.ILocation;

import checkers.nullness.quals.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * This interface holds methods related to the map itself (and not other data)
 * </p>
 * <p>
 * Notes: all measurement methods return distances measured in the distance units used by the
 * app's map canvases.
 * </p>
 */
public interface IQuasalixMapAPI extends IQuasalixDataAPI {
	
	
	/**
	 * Every path, distance, closest-location and ordering method takes this value. The same two
	 * locations can give a different answer per type. recommendedPathType may return a different
	 * type from the one asked for when the requested one is not feasible, so callers should use
	 * its result rather than the value they passed in.
	 */
	public static enum PathType {
		PATHTYPE_DEFAULT, // Any path will do, staircases included
		/**
		 * This restricts paths to accessible routes, so a path that exists under PATHTYPE_DEFAULT
		 * can be absent here. pathExistsFrom can then return false and the closest-location
		 * methods can return null for the same pair of locations.
		 */
		PATHTYPE_ACCESSIBLE; // Only include wheelchair-accessible paths (like lifts)
	}
	
	/**
	 * Whether a pathways exists from location1 to location2
	 */
	public boolean pathExistsFrom (IDestinationLocation loc1, IDestinationLocation loc2,
	                PathType pathtype);
	
	
	/**
	 * Whether a pathways exists from location1 to location2
	 */
	public boolean pathExistsFromLocation (ILocation loc1,
	                ILocation loc2, PathType pathtype);
	
	/**
	 * Whether the given locations are valid locations for a map walking display that can be
	 * safely displayed on an interactive kiosk map
	 */
	public boolean isValidKioskDisplayablePath (IDestinationLocation loc1,
	                IDestinationLocation loc2, PathType pathtype);
	
	/**
	 * Normalises the given set of end locations to those that can be displayed as paths from
	 * the start location on a kiosk map.
	 * 
	 * @param start location the paths start from
	 * @param endSet locations the paths end at
	 * @return the displayable end locations
	 */
	public Set<IDestinationLocation> normaliseToKioskDisplayablePathsFromStart (
	                IDestinationLocation start, Set<IDestinationLocation> endSet, PathType pathtype);
	
	/**
	 * Finds the location of the given destination closest to the start location.
	 * 
	 * @param desObj destination whose locations are searched
	 * @param startDest location to measure from
	 * @return the closest location of the destination, or null if none can be found.
	 */
	@Nullable
	public IDestinationLocation findClosestLocationOf (IDestination desObj,
	                IDestinationLocation startDest, PathType pathtype);
	
	/**
	 * Same as
	 * {@link #findClosestLocationOf(IDestination, IDestinationLocation, PathType)
	 * findClosestLocationOf} but finds the location closest to the start location among those
	 * of the given set
	 * 
	 * @param desObj
	 * @param startLoc
	 * @return the closest location in the set. Null if no such location can be found.
	 */
	@Nullable
	public IDestinationLocation findClosestDestLocationOf (Set<IDestinationLocation> desObj,
	                IDestinationLocation startLoc, PathType pathtype);
	
	/* 
	 * Finds the location of the given destination closest to the supplied non-destination location.
	 */
	public IDestinationLocation findClosestLocationToLocation(IDestination desObj, ILocation testLoc, PathType pathType);
	
	/* 
	 * Same as findClosestLocationToLocation but over the given set.
	 */
	public IDestinationLocation findClosestDestLocationToLocation(Set<IDestinationLocation> destLocSet, ILocation testLoc, PathType pathtype);
	
	/**
	 * Returns the given destinations ordered by distance from the origin, with destinations
	 * closer to the origin at lower indices.
	 * 
	 * @param tenants to order.
	 * @param origin to order the distances from.
	 * @return the same contents as tenants, but ordered by distance from the origin
	 */
	public List<IDestination> orderDestinationsByDistance (Collection<IDestination> tenants,
	                IDestinationLocation origin, PathType pathtype);
	
	/**
	 * Returns the given destinations ordered by distance from the origin, with destinations
	 * closer to the origin at lower indices.
	 * 
	 * @param tenants to order.
	 * @param origin to order the distances from.
	 * @param pathtype type of path desired
	 * @return the same contents as tenants, but ordered by distance from the origin
	 */
	public List<IDestination> orderDestinationsByDistanceFromLocation(
	                Collection<IDestination> tenants, ILocation origin, PathType pathtype);
	
	
	/**
	 * Finds the approximate distance from one location to another for the given path type.
	 * 
	 * @param loc1
	 * @param loc2
	 * @param pathtype
	 * @return double representing distance in distance units
	 */
	public double calculateApproximateDistanceFromLocation(final ILocation loc1, final ILocation loc2, PathType pathtype);
	
	/**
	 * Gets the approximate walking time from one location to another for the given path type.
	 * 
	 * @param loc1
	 * @param loc2
	 * @param pathtype 
	 * @return the approximate walking time
	 */
	public double calculateApproximateWalkingTimeFromLocation(final ILocation loc1, final ILocation loc2, PathType pathtype);
	
	/**
	 * Finds the approximate distance from one destination location to another for the given
	 * path type.
	 * 
	 * @param loc1
	 * @param loc2
	 * @param pathtype
	 * @return double representing distance in distance units
	 */
	public double calculateApproximateDistanceBetween(final IDestinationLocation loc1, final IDestinationLocation loc2, PathType pathtype);
	
	/**
	 * Gets the approximate walking time from one destination location to another for the given
	 * path type.
	 * 
	 * @param loc1
	 * @param loc2
	 * @param pathtype 
	 * @return the approximate walking time
	 */
	public double calculateApproximateWalkingTimeBetween(final IDestinationLocation loc1, final IDestinationLocation loc2, PathType pathtype);
	
	/**
	 * Return a suggested pathtype for finding a path to the given destination. Could be either
	 * the parameter or an alternative if the parameter pathtype is not feasible.
	 */
	public PathType recommendedPathType (IDestination desObj, PathType pathtype);
}
