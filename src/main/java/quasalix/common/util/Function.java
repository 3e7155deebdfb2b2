/*
 * Converts one F into a T; FilterUtils.transformIntoDropNulls keeps only non-null results.
 */
package quasalix.common.util;

public interface Function<F, T> {
    T transform(F from);
}
