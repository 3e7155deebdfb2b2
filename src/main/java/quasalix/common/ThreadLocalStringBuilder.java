package quasalix.common;

/**
 * One reusable StringBuilder per thread. get() hands back this thread's builder, emptied.
 */
public final class ThreadLocalStringBuilder extends ThreadLocal<StringBuilder> {
    private final int _initialCapacity;

    public ThreadLocalStringBuilder(int initialCapacity) {
        _initialCapacity = initialCapacity;
    }

    @Override
    protected StringBuilder initialValue() {
        return new StringBuilder(_initialCapacity);
    }

    @Override
    public StringBuilder get() {
        final StringBuilder bld = super.get();
        bld.setLength(0);
        return bld;
    }
}
