package quasalix.mapp.api.interfaces;

import quasalix.android.mapp.ui.view.QuasalixUIView;
import quasalix.common.id.IdFor;
import quasalix.mapp.api.IQuasalixMapAPI;
import quasalix.mapp.api.base.ILanguage;

import android.graphics.Bitmap;

/**
 * Android-facing extension of the map API. It adds embeddable map views, click and level-change
 * callbacks, markers, sharing, positioning and SDK lifecycle calls. getCurrentLocation,
 * retrieveSharedLocation and shareLocation return nothing and deliver their results only through
 * the callback passed in. Each register method has a matching remove method. For level changes the
 * remover is named removeMapLevelChangeClickCallback. onDestroy clears up the SDK for closing
 * down, so no other call should follow it.
 */
public interface IQuasalixMobileAPI extends IQuasalixMapAPI {
	
	/**
	 * Takes the same IdFor<IDestination> used for any destination, so the type alone does not
	 * limit the ID to tenants. The result is an Android Bitmap and is not marked Nullable.
	 */
	public Bitmap getStoreImageForTenantByObjID(IdFor<IDestination> objectID);

	/**
	 * Asynchronously gets the current location.
	 * 
	 * @param locationCallback callback to provide the location available
	 */
	public void getCurrentLocation(
			IGetLocationCallback locationCallback);

	/**
	 * Retrieves a location that has been shared.
	 * @param shareData data identifying the shared location
	 * @param shareURL to retrieve the location from
	 * @param callback called with the result
	 */
	public void retrieveSharedLocation(String shareData, String shareURL, IRetrieveSharedLocationCallback callback);
	
	
	/**
	 * Simple factory call to get a view showing a map
	 * loaded at a starting level.
	 * 
	 * @param levelID level to show the map originally displayed at
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a View Object from the implementation that can be cast to a suitable view type for embedding
	 */
	public QuasalixUIView showMapWithLevel(IdFor<ILevel> levelID,
			IdFor<ILanguage> languageID, IdFor<ILanguage> fallbackLanguageID);
	
	/**
	 * Simple factory call to get a view showing a map
	 * loaded at a starting level with the given destination.
	 * 
	 * @param levelID level to show the map originally displayed at
	 * @param initialDestination destination to show on the initially displayed level
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a View Object from the implementation that can be cast to a suitable view type for embedding
	 */
	public QuasalixUIView showMapWithLevel(IdFor<ILevel> levelID,
			IdFor<IDestination> initialDestination,
			IdFor<ILanguage> languageID, IdFor<ILanguage> fallbackLanguageID);

	/**
	 * Display map centered on position of a single destination's location. Places a marker over the location based on the single IDestinationLocation representing the pin for the ILocation.
	 * @param destinationID The ID of an IDestination
	 * @param destinationLocation The IDestinationLocation on which the pin marker is to be placed and the map is to be centered.
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a map view
	 */
	public QuasalixUIView showMapWithDestination(IdFor<IDestination> destinationID,
			IDestinationLocation destinationLocation,
			IdFor<ILanguage> languageID, IdFor<ILanguage> fallbackLanguageID);
	
	/**
	 * Simple factory call to get a
	 * view showing a map already pathed between two destination locations.
	 * 
	 * @param startLocation
	 * @param endLocation
	 * @param pathType
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a View Object from the implementation that can be cast to a suitable view type for embedding
	 */
	public QuasalixUIView showMapWithPath(
            IDestinationLocation startLocation,
            IDestinationLocation endLocation, PathType pathType,
            IdFor<ILanguage> languageID, IdFor<ILanguage> fallbackLanguageID);

	/**
	 * Simple factory call to get a
	 * view showing a map already pathed from a location
	 * to a given destination location.
	 * 
	 * @param startLocation
	 * @param endLocation
	 * @param pathType
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a View Object from the implementation that can be cast to a suitable view type for embedding
	 */
	public QuasalixUIView showMapWithPathFromLocation(
			ILocation startLocation, IDestinationLocation endLocation,
			PathType pathType, IdFor<ILanguage> languageID,
			IdFor<ILanguage> fallbackLanguageID);
	
	/**
	 * Simple factory call to get a
	 * view showing a map already pathed from one location to another.
	 * 
	 * @param startLocation
	 * @param endLocation
	 * @param pathType
	 * @param languageID language to show the map in.
	 * @param fallbackLanguageID language to use where languageID is not available
	 * @return a View Object from the implementation that can be cast to a suitable view type for embedding
	 */
	public QuasalixUIView showMapWithPathFromLocation(
			ILocation startLocation, ILocation endLocation,
			PathType pathType, IdFor<ILanguage> languageID,
			IdFor<ILanguage> fallbackLanguageID);
	
	
	/**
	 * Adds a location click callback.
	 * @param callback to add to the list
	 */
	public void registerLocationClickCallback(ILocationClickCallback callback);
	
	
	/**
	 * Adds a marker click callback.
	 * @param callback to add to the list
	 */
	public void registerMarkerClickCallback(IMarkerClickCallback callback);
	
	
	/**
	 * Adds a map level change callback.
	 * @param callback to add to the list
	 */
	public void registerMapLevelChangeCallback(IMapLevelChangeCallback callback);
	
	/**
	 * Removes a location click callback.
	 * @param callback to remove from the list
	 */
	public boolean removeLocationClickCallback(ILocationClickCallback callback);
	
	
	/**
	 * Removes a marker click callback.
	 * @param callback to remove from the list
	 */
	public boolean removeMarkerClickCallback(IMarkerClickCallback callback);
	
	
	/**
	 * Removes a map level change callback.
	 * @param callback to remove from the list
	 */
	public boolean removeMapLevelChangeClickCallback(IMapLevelChangeCallback callback);
	

	/**
	 * Removes the marker with the given markerID from the list to show.
	 * @param markerID the ID of the marker to remove
	 */
	public void removeMapMarkerWithID(String markerID);
	
	/**
	 * Removes the markers that have been added so far.
	 */
	public void clearAllMapMarkers();
	
	/**
	 * Adds a marker with the given markerID at the given position with the
	 * given title.
	 * @param markerID the ID of the marker to add
	 * @param title title of the marker to display
	 * @param level level to show the marker on
	 * @param coordinates position of the marker
	 */
	public void addMapMarkerWithID(String markerID, String title, ILevel level,
			ICoordinates coordinates);
	
	
	/**
	 * Shares the given location with the given recipient.
	 * 
	 * @param location location to share
	 * @param senderName name of the sender.
	 * @param recipientName name of the recipient.
	 * @param recipientAddress address of the recipient.
	 * @param shareCallback to receive the sharing results
	 */
	public void shareLocation(ILocation location,
			String senderName, String recipientName, String recipientAddress,
			IShareLocationCallback shareCallback);
	
	
	/**
	 * <p>
	 * Retrieves the location pointed to by an ID
	 * </p>
	 * @param locationID ID of the location to retrieve
	 */
	public ILocation getLocationByID(String locationID);
	
	
	/**
	 * <p>
	 * Sets the location used to simulate positioning
	 * </p>
	 * @param simulatedLocation to set
	 */
	public void setSimulatedLocation(ILocation simulatedLocation);
	
	/**
	 * <p>
	 * Gets the location set to be used to simulate positioning
	 * </p>
	 * @return the simulated location
	 */
	public ILocation getSimulatedLocation();
	
	
    /**
      * Gets the version code (as a string) of this API
    */
	public String getAPIVersion();
	
	
    /**
      * Gets the version code (as a string) of this data
    */
	public String getDataVersion();

	/**
	 * <p>
	 * Gets whether positioning is supported. This does NOT indicate whether it is
	 * possible with high or low accuracy.
	 * </p>
	 */
	public boolean supportsPositioning();
	
	/**
	 * Gets whether this hardware supports positioning
	 */
	public boolean hardwareSupportsPositioning();
	
	/**
	 * Gets whether this hardware supports Bluetooth Low Energy positioning
	 */
	public boolean hardwareSupportsBTLEPositioning();
	
	/**
	 * <p>
	 * Called when resuming the SDK.
	 * </p>
	 */
	public void onResume();
	

	/**
	 * <p>
	 * Called when pausing the SDK.
	 * </p>
	 */
	public void onPause();

	/**
	 * <p>
	 * Clears up the SDK and prepares it for closing down.
	 * </p>
	 */
	public void onDestroy();
	
	
	/**
	 * Gets the ID of the default level
	 */
	public IdFor<ILevel> getDefaultLevelID();


	/**
	 * Boolean check on the data. getDataVersion returns the version of the data as a string.
	 */
	public boolean isLatestData();
	
}
