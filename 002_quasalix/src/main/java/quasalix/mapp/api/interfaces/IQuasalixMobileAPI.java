package quasalix.mapp.api.interfaces;

import quasalix.android.mapp.ui.view.QuasalixUIView;
import quasalix.common.id.IdFor;
import quasalix.mapp.api.IQuasalixMapAPI;
import quasalix.mapp.api.base.ILanguage;

import android.graphics.Bitmap;

/**
 * Map, location, sharing and store image calls. Every map-showing call takes an Arabic and a
 * Hebrew language ID in addition to its own arguments.
 */
public interface IQuasalixMobileAPI extends IQuasalixMapAPI
{
  public String getAPIVersion();

  public String getDataVersion();

  public boolean isLatestData();
  
  ///////////////////// Android Activity Lifecycle methods
  
  public void onResume();
  
  public void onPause();
  
  public void onDestroy();

  //////////////////// Quasalix Map API Methods

  public IdFor<ILevel> getDefaultLevelID();

  /**
   * Same as the next overload, but without a destination ID.
   */
  public QuasalixUIView showMapWithLevel(IdFor<ILevel> aLevelObjID, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);

  public QuasalixUIView showMapWithLevel(IdFor<ILevel> aLevelObjID, IdFor<IDestination> aDestinationID, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);

  /**
   * Display map centered on position of a single destination's location. Places a marker over the location based on the single IDestinationLocation representing the pin for the ILocation.
   * @param aDestinationID The ID of an IDestination
   * @param aDestinationLocation The IDestinationLocation on which the pin marker is to be placed and the map is to be centered.
   * @return a map view
   */
  public QuasalixUIView showMapWithDestination(IdFor<IDestination> aDestinationID, IDestinationLocation aDestinationLocation, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);

  /**
   * Displays map with directions to a destination from another destination and place pin markers on source and target positions.
   * The aPathType parameter can be used to decide between an outdoor or indoor path.
   * @param aFromDestinationLocation
   * @param aToDestinationLocation
   * @param aPathType outdoor or indoor path type specification
   * @return a map view
   */
  public QuasalixUIView showMapWithPath(IDestinationLocation aFromDestinationLocation, IDestinationLocation aToDestinationLocation, PathType aPathType, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);
  
  /**
   * Displays map with directions to a destination from a source location and place pin markers on source and target positions.
   * The aPathType parameter can be used to decide between an outdoor or indoor path.
   * @param aSource the location the path starts from
   * @param aDestinationLocation the specific location of a destination
   * @param aPathType outdoor or indoor path type specification
   * @return the view
   */
  public QuasalixUIView showMapWithPathFromLocation(ILocation aSource, IDestinationLocation aDestinationLocation, PathType aPathType, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);
  
  /**
   * Displays map with directions to a target location from a source location and place pin markers on source and target positions.
   * The aPathType parameter can be used to decide between an outdoor or indoor path.
   * @param aSource the location the path starts from
   * @param aTarget the location the path leads to
   * @param aPathType outdoor or indoor path type specification
   * @return the view
   */
  public QuasalixUIView showMapWithPathFromLocation(ILocation aSource, ILocation aTarget, PathType aPathType, IdFor<ILanguage> aArabicLanguageID, IdFor<ILanguage> aHebrewLanguageID);
  
  public ILocation getLocationByID(String aGUID);

  /**
   * aGUID is the key under which this marker is later removed through removeMapMarkerWithID.
   */
  public void addMapMarkerWithID(String aGUID, String aDescription, ILevel aLevel, ICoordinates aCoordinates);

  public void removeMapMarkerWithID(String aGUID);

  public void clearAllMapMarkers();

  public void registerMarkerClickCallback(IMarkerClickCallback aMarkerClickCallback);

  /**
   * Each remove method takes the instance that was passed to its register method, and reports its
   * outcome as a boolean while registering returns nothing.
   */
  public boolean removeMarkerClickCallback(IMarkerClickCallback aMarkerClickCallback);

  public void registerLocationClickCallback(ILocationClickCallback aLocationClickCallback);

  public boolean removeLocationClickCallback(ILocationClickCallback aLocationClickCallback);
  
  public void registerMapLevelChangeCallback(IMapLevelChangeCallback aLevelChangeCallback);
  
  /**
   * Despite the different name, this is the counterpart of registerMapLevelChangeCallback.
   */
  public boolean removeMapLevelChangeClickCallback(IMapLevelChangeCallback aLevelChangeCallback);
  
  
  //////////////////// Quasalix Location API methods
  
  public boolean supportsPositioning();

  public boolean hardwareSupportsPositioning();

  public boolean hardwareSupportsBTLEPositioning();
  
  /**
   * The location is delivered through the callback rather than returned, so callers handle it
   * there.
   */
  public void getCurrentLocation(IGetLocationCallback getLocationCallback);
  
  public void setSimulatedLocation(ILocation location);
  
  public ILocation getSimulatedLocation();
  
  //////////////////// Quasalix Location Sharing API methods
  
  public void shareLocation(ILocation location, String title, String attributionText, String attributionURL, IShareLocationCallback shareLocationCallback);
  
  /**
   * A shared location is identified by both the share ID and the hash together, and the result
   * arrives through the callback.
   */
  public void retrieveSharedLocation(String sharedLocationShareID, String sharedLocationHash, IRetrieveSharedLocationCallback returnLocationCallback);
  
  //////////////////// Quasalix store image methods
  
  public Bitmap getStoreImageForTenantByObjID(IdFor<IDestination> aTenantID);
  
}
