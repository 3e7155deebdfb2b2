package quasalix.common.io;

import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Helper functions for handling {@link Closeable}s
 * 
 */
public final class Closeables {

    /**
     * Only static overloads. A bare null literal argument is ambiguous across the four
     * closeQuietly signatures and will not compile.
     */
    @VisibleForTesting
    Closeables() {
    }

    /**
     * Close an {@link InputStream} without throwing an {@link IOException} if unsuccessful.
     * 
     * <p>
     *    This method ignores any {@link IOException}.
     * </p>
     * 
     * @param toClose {@link Closeable} instance to be closed (may be null)
     * 
     * @return true if the instance was successfully closed
     */
    public static boolean closeQuietly(@Nullable InputStream toClose) {
        // Returns false both for null and when close throws IOException. Runtime exceptions from
        // close are not caught.
        boolean closed = false;

        if (toClose != null) {
            try {
                toClose.close();
                // Set only after close returns, so true means this call's close completed without
                // IOException.
                closed = true;
            } catch (IOException e) {
                // ignored
            }
        }

        return closed;
    }

    /**
     * Close an {@link OutputStream} without throwing an {@link IOException} if unsuccessful.
     * 
     * <p>
     *    This method ignores any {@link IOException}.
     * </p>
     * 
     * @param toClose {@link Closeable} instance to be closed (may be null)
     * 
     * @return true if the instance was successfully closed
     */
    public static boolean closeQuietly(@Nullable OutputStream toClose) {
        // Same rules as the InputStream overload: false on null or IOException, and other
        // exceptions pass through.
        boolean closed = false;

        if (toClose != null) {
            try {
                toClose.close();
                closed = true;
            } catch (IOException e) {
                // ignored
            }
        }

        return closed;
    }

    /**
     * Close a {@link Reader}  without throwing an {@link IOException} if unsuccessful.
     * 
     * <p>
     *    This method ignores any {@link IOException}.
     * </p>
     * 
     * @param toClose {@link Closeable} instance to be closed (may be null)
     * 
     * @return true if the instance was successfully closed
     */
    public static boolean closeQuietly(@Nullable Reader toClose) {
        // Same rules as the InputStream overload.
        boolean closed = false;

        if (toClose != null) {
            try {
                toClose.close();
                closed = true;
            } catch (IOException e) {
                // ignored
            }
        }

        return closed;
    }

    /**
     * Close a {@link Writer}  without throwing an {@link IOException} if unsuccessful.
     * 
     * <p>
     *    This method ignores any {@link IOException}.
     * </p>
     * 
     * @param toClose {@link Closeable} instance to be closed (may be null)
     * 
     * @return true if the instance was successfully closed
     */
    public static boolean closeQuietly(@Nullable Writer toClose) {
        // Same rules as the InputStream overload.
        boolean closed = false;

        if (toClose != null) {
            try {
                toClose.close();
                closed = true;
            } catch (IOException e) {
                // ignored
            }
        }

        return closed;
    }
}
