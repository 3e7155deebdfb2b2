/*
 * Tests one input of type T and answers true or false through apply.
 */
package quasalix.common.util;

public interface Predicate<T> {
    boolean apply(T input);
}
