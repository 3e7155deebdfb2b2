package quasalix.common.id;

/**
 * The ID of an object of type T.
 *
 * @param <T> the type of object the ID is for
 */
public interface IdFor<T> {
}
