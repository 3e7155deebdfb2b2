package quasalix.mapp.api.base;

import quasalix.common.id.IdFor;

import checkers.nullness.quals.Nullable;

import java.util.List;

/**
 * <p>
 * Default displayed name details for each element
 * </p>
 */
public interface IObjectWithDisplayName {
	
	/**
	 * Gets the languages the display name is available in.
	 * 
	 * @return a List of Languages
	 */
	public List<IdFor<ILanguage>> getDisplayNameLanguages ();
	
	/**
	 * Gets the Display name for a Language if set. If not, uses the fallback
	 * language.
	 * 
	 */
	@Nullable
	public String getDisplayNameForLanguage (IdFor<ILanguage> displayNameLanguage,
	                @Nullable IdFor<ILanguage> fallbackLanguage);
}
