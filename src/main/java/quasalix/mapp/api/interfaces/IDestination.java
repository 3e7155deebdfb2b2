package quasalix.mapp.api.interfaces;

import quasalix.common.id.IdFor;
import quasalix.mapp.api.base.ILanguage;
import quasalix.mapp.api.base.IObjectWithDisplayName;
import quasalix.mapp.api.base.IObjectWithExternalID;
import quasalix.mapp.api.base.IObjectWithObjectID;

import checkers.nullness.quals.Nullable;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * A destination on the map, such as a tenant
 * </p>
 */
public interface IDestination extends IObjectWithObjectID<IDestination>,
        IObjectWithDisplayName,
        IObjectWithExternalID {
    
    /**
     * Gets the class of this destination, or null if it has none.
     */
    @Nullable
    public IDestinationClass getDestinationClass ();
    
    /**
     * Gets whatever other text the client wants to display about the destination, in the
     * given language or else in the fallback language.
     * 
     * @return the info text of the destination
     */
    @Nullable
    public String getInfoTextForLanguage (IdFor<ILanguage> language, @Nullable IdFor<ILanguage> fallbackLanguage);
    
    
    /**
     * Gets all the languages the info text is available in.
     * 
     * @return a List of Languages.
     */
    public List<IdFor<ILanguage>> getInfoTextLanguages ();
    
    /**
     * Gets the set of all locations of this destination.
     * @return set of all DestinationLocations.
     * Never null, though may be empty.
     */
    public Set<IDestinationLocation> getDestinationLocations();
    
    /**
     * Meant for an extension interface. Used for retrieving extra information stored
     * under the given key
     */
    @Nullable
    public String getExtInfoForKey (String key);
    
    /**
     * Meant for an extension interface. Used for retrieving the keys of extra information
     * that start with the given prefix
     */
    public List<String> getExtInfoKeysThatStartWith (String prefix);
}
