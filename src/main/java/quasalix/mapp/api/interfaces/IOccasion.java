package quasalix.mapp.api.interfaces;

import quasalix.common.id.IdFor;
import quasalix.mapp.api.base.ILanguage;
import quasalix.mapp.api.base.IObjectWithDisplayName;
import quasalix.mapp.api.base.IObjectWithExternalID;
import quasalix.mapp.api.base.IObjectWithObjectID;

import checkers.nullness.quals.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Class for events associated with tenants
 * </p>
 */
public interface IOccasion extends IObjectWithObjectID<IOccasion>,
        IObjectWithDisplayName,
        IObjectWithExternalID,
        Comparable<IOccasion>{
    
    /**
     * Gets the start time of the occasion
     */
    public Date getStartDateTime();
    
    /**
     * Gets the end time of the occasion
     */
    public Date getEndDateTime();
    
    /**
     * Gets whatever other text the client wants to display about the occasion, in the
     * given language or else in the fallback language.
     * 
     * @return the info text of the occasion
     */
    @Nullable
    public String getInfoTextForLanguage (IdFor<ILanguage> language, @Nullable IdFor<ILanguage> fallbackLanguage);
    
    
    /**
     * Gets all the languages we have info in.
     * 
     * @return a List of Languages.
     */
    public List<IdFor<ILanguage>> getInfoTextLanguages ();
    
    /**
     * Gets the locations at which this occasion takes place.
     * 
     * @return the set of destination locations of the occasion
     */
    public Set<IDestinationLocation> getDestinationLocations();
    
    /**
     * Whether this event is on now.
     * @return true if so
     */
    public boolean isOnNow();
    
    /**
     * Whether this event is on within a range of times.
     * @param rangeStart start of the range
     * @param rangeEnd end of the range 
     * @return whether there is an occasion in that range
     */
    public boolean isOnInRange(Date rangeStart, Date rangeEnd);
    
    /**
     * Whether this event is on at some point today.
     * @return true if so
     */
    public boolean isOnToday();
}
