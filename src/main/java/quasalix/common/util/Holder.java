package quasalix.common.util;

import checkers.nullness.quals.Nullable;

/**
 * Mutable generic holder
 * 
 * @param <T>
 *            Whatever we happen to hold onto...
 */
public final class Holder<T> {
    /**
     * Public and unsynchronized; the no-argument constructor starts it at null.
     */
    @Nullable
    public T value;

    public Holder(final @Nullable T initialValue) {
        value = initialValue;
    }

    public Holder() {
        this(null);
    }
}
