package quasalix.mapp.api;

import quasalix.common.id.IdFor;
import quasalix.mapp.api.base.ILanguage;
import quasalix.mapp.api.base.IObjectWithDisplayName;
import quasalix.mapp.api.interfaces.IDestination;
import quasalix.mapp.api.interfaces.IDestinationClass;
import quasalix.mapp.api.interfaces.IDestinationLocation;
import quasalix.mapp.api.interfaces.IGroup;
import quasalix.mapp.api.interfaces.IGroupList;
import quasalix.mapp.api.interfaces.IKeyword;
import quasalix.mapp.api.interfaces.IKeywordType;
import quasalix.mapp.api.interfaces.ILevel;
import quasalix.mapp.api.interfaces.ILocation;
import quasalix.mapp.api.interfaces.IOccasion;

import checkers.nullness.quals.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * <p>
 * This interface holds methods related to data that isn't related to the map (in APIs suitable for
 * displaying or interacting with the data).
 * </p>
 */
public interface IQuasalixDataAPI {
    
    /**
     * Name of the group of all destinations.
     */
    public IdFor<IGroup> NAME_GROUP_ALLDESTINATIONS();
    
    /**
     * List of categories to be used when performing a category search
     */
    public IdFor<IGroupList> NAME_CATLIST_CATEGORYSEARCH();
    
    /**
     * Name of the category of all tenants.
     */
    public IdFor<IGroup> NAME_CATEGORY_ALLTENANTS();
    
    /**
     * Name of the group list that includes all groups.
     */
    public IdFor<IGroupList> NAME_GROUPLIST_ALLGROUPS();
    
    /**
     * ID of the keyword type used to represent all keyword types
     */
    public IdFor<IKeywordType> KEYWORDTYPE_ALL();
    
    /**
     * ID of the keyword type used to represent 'brand' keywords
     */
    public IdFor<IKeywordType> KEYWORDTYPE_BRAND();
    
    /**
     * ID of the keyword type used to represent 'product' keywords
     */
    public IdFor<IKeywordType> KEYWORDTYPE_PRODUCT();
    
    /**
     * ID of the keyword type used to represent 'service' keywords
     */
    public IdFor<IKeywordType> KEYWORDTYPE_SERVICE();
    
    /**
     * Returns the object ID of the default language.
     */
    public IdFor<ILanguage> getDefaultLanguageID();
    
    /**
     * Filters the given destinations by the given level.
     * 
     * @param destinationList destinations to filter
     * @param levelID ID of the level to filter by
     * @return the filtered destinations
     */
    public List<IDestination> filterDestinationList (List<IDestination> destinationList,
            IdFor<ILevel> levelID);
    
    /**
     * Gets all the languages we have displayable versions of names for in any object.
     * 
     * @return a List of Languages.
     */
    public List<ILanguage> getLanguages ();
    
    /**
     * <p>
     * Gets the list of levels that ought to be shown to someone browsing the map. These levels
     * should not include levels that aren't ever shown to a user, such as levels that either:
     * </p>
     * <ul>
     * <li>are only ever used to serve paths to locations on other levels</li>
     * </ul>
     * <ul>
     * <li>aren't shown to the user in order to calculate paths to its destinations (which will be
     * on other levels)</li>
     * </ul>
     * 
     * @return A sorted set of the levels to show a user looking around the map
     */
    public SortedSet<ILevel> getLevels ();
    
    /**
     * Calculates the destination class of the given destination location.
     * 
     * @param destLoc the destination location
     * @return the destination class, or null if there is none
     */
    @Nullable
    public IDestinationClass calculateDestClassForDestLocation (IDestinationLocation destLoc);
    
    /**
     * Gets the IDs of all of the tenants in this data set.
     */
    public List<IdFor<IDestination>> getAllTenantIDs ();
    
    /**
     * Gets the IDs of all of the destinations in this data set.
     */
    public List<IdFor<IDestination>> getAllDestinationIDs ();
    
    /**
     * Gets the IDs of all of the category lists in this data set.
     */
    public List<IdFor<IGroupList>> getAllCategoryListIDs ();
    
    /**
     * <p>
     * Gets all of the tenants in this data set.
     * </p>
     * 
     * @return a List of all the tenants in the dataset
     */
    public List<IDestination> getAllTenants ();
    
    /**
     * Gets all of the destinations in this data set.
     * 
     * @return a List of all the destinations in the dataset
     */
    public List<IDestination> getAllDestinations ();
    
    /**
     * Gets all categories with the given external ID.
     * 
     * @param extId external ID of the category
     * @return a List of the matching categories
     */
    public List<IGroup> getCategoryByExtID (String extId);
    
    /**
     * <p>
     * Gets the tenants that have the given keywords associated with them.
     * </p>
     * 
     * @param keywordString keywords to search for
     * @param languageID The object ID of the language used for the keywords.
     * @param exactSpelling true if the spellings of the keywords must match exactly. If false,
     *        does some basic simplification of the keywords first (removing repeated letters,
     *        spacing, capitalisation and the like)
     * @param keywordType ID of the type of keyword to search for. If this is
     *        {@link #KEYWORDTYPE_ALL}, looks at all keyword types.
     * @return all tenants with the given keywords associated with them.
     */
    public Set<IDestination> getTenantsForKeyword(String keywordString, IdFor<ILanguage> languageID,
            boolean exactSpelling, IdFor<IKeywordType> keywordType);
    
    /**
     * <p>
     * Gets the tenants that have the given keywords associated with them.
     * </p>
     * 
     * @param keywordString keywords to search for
     * @param exactSpelling true if the spellings of the keywords must match exactly. If false,
     *        does some basic simplification of the keywords first (removing repeated letters,
     *        spacing, capitalisation and the like)
     * @param keywordType ID of the type of keyword to search for. If this is
     *        {@link #KEYWORDTYPE_ALL}, looks at all keyword types.
     * @return all tenants with the given keywords associated with them.
     */
    public Set<IDestination> getTenantsForKeyword(String keywordString, boolean exactSpelling,
            IdFor<IKeywordType> keywordType);
    
    /**
     * <p>
     * Gets the destinations with the given display name
     * </p>
     * 
     * @param name display name of the destinations
     * @param languageID The object ID of the language the name is in.
     * @param exactSpelling true if the spelling of that name has to match exactly
     * @return a Set of the destinations with the given display name
     */
    public Set<IDestination> getDestinationByDisplayName (String name, IdFor<ILanguage> languageID,
            boolean exactSpelling);
    
    /**
     * Tenant counterpart of getDestinationByDisplayName. The name is matched in the given
     * language, with exactSpelling choosing exact or loose matching. The result is a Set because
     * several tenants can share one display name. It is not marked Nullable, so callers should
     * expect an empty set on no match.
     */
    public Set<IDestination> getTenantByDisplayName (String name, IdFor<ILanguage> languageID,
            boolean exactSpelling);
    
    /**
     * Gets the destinations with a certain external ID
     * 
     * @param extId external ID of the destination
     * @return a List of the destinations with the given external ID
     */
    public List<IDestination> getDestinationByExtID (String extId);
    
    /**
     * External IDs can clash, as getLevelByExtID notes, so this returns a List that may hold zero,
     * one or several groups. Categories are also IGroup, but they have their own lookup in
     * getCategoryByExtID.
     */
    public List<IGroup> getGroupByExtID (String extId);
    
    /**
     * Gets the tenants with a certain external ID
     * 
     * @param extId External ID of the tenant
     * @return a List of the tenants with the given external ID
     */
    public List<IDestination> getTenantByExtID (String extId);
    
    /**
     * Gets categories for a given destination.
     */
    public List<IGroup> getCategoriesForDestination (IDestination destination);
    
    /**
     * Gets all fully labelled levels (i.e. not ghost levels) that exist in a given
     * {@link IDestination} (and it's sub-levels)
     * 
     * @param destLoc
     * @return sorted set of {@link ILevel}
     */
    public SortedSet<ILevel> getLevelsForDestination (IDestination destLoc);
    
    /**
     * Gets all of the keywords listed.
     * 
     * @return a List of all the keywords
     */
    public List<IKeyword> getAllKeywords ();
    
    /**
     * Gets all the keywords in a single language.
     * 
     * @param language ID of the language
     * @return a list of the keywords
     */
    public List<IKeyword> getAllKeywordsForLanguage (IdFor<ILanguage> language);
    
    /**
     * Gets the upcoming events.
     * 
     * @return a sorted set of the occasions not already completed
     */
    public SortedSet<IOccasion> getUpcomingOccasions ();
    
    /**
     * Gets all of the events.
     * 
     * @return a List of all the occasions
     */
    public List<IOccasion> getAllOccasions ();
    
    /**
     * Gets all of the keywords associated with a tenant.
     * 
     * @return a List of the keywords associated with this tenant
     */
    public List<IKeyword> getKeywordsForTenant (IDestination tenant);
    
    /**
     * Gets the destination with the given ID, or null if there is none.
     */
    @Nullable
    public IDestination getDestinationByID (IdFor<IDestination> destinationID);
    
    /**
     * Gets the tenant with the given object ID, or null if there is none.
     */
    @Nullable
    public IDestination getTenantByObjectID (IdFor<IDestination> tenantID);
    
    /**
     * Returns null when no language has this object ID. IDs from getDefaultLanguageID, or from
     * getDisplayNameLanguages on any object, are of the right type to pass here.
     */
    @Nullable
    public ILanguage getLanguageByObjectID (IdFor<ILanguage> languageID);
    
    /**
     * Returns null for an unknown ID. Category and group IDs share the type IdFor<IGroup>, so the
     * compiler will not stop a group ID from being passed here, or a category ID to
     * getGroupByObjectID.
     */
    @Nullable
    public IGroup getCategoryByObjectID (IdFor<IGroup> catID);
    
    /**
     * Returns a List rather than a single result because external IDs are not unique. The list may
     * be empty, or it may hold several clashing category lists.
     */
    public List<IGroupList> getCategoryListByExtID (String extId);
    
    /**
     * Returns null when no category list has this ID. NAME_CATLIST_CATEGORYSEARCH and
     * NAME_GROUPLIST_ALLGROUPS both yield IdFor<IGroupList> and are of the type this lookup takes.
     */
    @Nullable
    public IGroupList getCategoryListByObjectID (IdFor<IGroupList> catListID);
    
    /**
     * Returns null for an unknown ID. NAME_GROUP_ALLDESTINATIONS and NAME_CATEGORY_ALLTENANTS both
     * yield IdFor<IGroup>, so they are of the type accepted here.
     */
    @Nullable
    public IGroup getGroupByObjectID (IdFor<IGroup> groupID);
    
    /**
     * Returns null when no level has this object ID. getDefaultLevelID on the mobile API yields an
     * IdFor<ILevel> of the type this takes. Lookup by external ID goes through getLevelByExtID,
     * which can return several levels.
     */
    @Nullable
    public ILevel getLevelByObjectID (IdFor<ILevel> levelID);
    
    /**
     * <p>
     * Gets all the levels with a particular external ID
     * </p>
     * Note: this return zero, one or multiple results if there are ID clashes
     */
    public List<ILevel> getLevelByExtID (String extId);
    
    /**
     * <p>
     * Gets all Destinations whose locations are at the given location
     * </p>
     */
    public List<IDestination> getDestinationsWithLocationAt (ILocation location);
    
    /**
     * <p>
     * Gets all tenants whose locations are at the given location
     * </p>
     */
    public List<IDestination> getTenantsWithLocationAt (ILocation location);
    
    /**
     * <p>
     * Orders the given objects by their display names in the preferred language, or else in the
     * fallback language
     * </p>
     */
    public <T extends IObjectWithDisplayName> List<T> orderByDisplayName (Collection<T> objs,
            IdFor<ILanguage> preferredLangID, @Nullable IdFor<ILanguage> fallbackLangID);
    
    /**
     * <p>
     * Orders the given destinations by their display names in the preferred language, or else in
     * the fallback language
     * </p>
     */
    public List<IDestination> orderDestinationsByDisplayName (Collection<IDestination> dest,
            IdFor<ILanguage> preferredLangID, @Nullable IdFor<ILanguage> fallbackLangID);
}
