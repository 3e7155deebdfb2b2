package quasalix.mapp.api.base;

import quasalix.common.id.IdFor;

/**
 * An object identified by an {@link IdFor} of its own type.
 *
 * @param <T> the type the object ID is for
 */
public interface IObjectWithObjectID<T> {
}
