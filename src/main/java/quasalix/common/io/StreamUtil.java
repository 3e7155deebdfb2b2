package quasalix.common.io;

import quasalix.common.ThreadLocalStringBuilder;
import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Helper class for working with Streams
 * 
 */
public final class StreamUtil {

    /**
     * 65536 chars (64 KiB) of buffer for the BufferedReader.
     */
    private static final int FILE_BUFFER_SIZE = 65536;

    /**
     * The platform separator, so the source's own line endings are not preserved. With
     * addNewlines, one is appended after the last line too.
     */
    @VisibleForTesting
    public static final String NEWLINE = System.getProperty("line.separator");

    private static final ThreadLocalStringBuilder STRING_BLDR = new ThreadLocalStringBuilder(4096);

    /**
     * Read in a {@link InputStream} as a {@link String} using the given {@code encoding}.
     * 
     * <p>
     *    Lines will be appended with newlines
     * </p>
     * 
     * @param ins {@link InputStream} to read (must not be null)
     * @param encoding how the stream is encoded
     * @param log optional log (not used)
     * @param src optional message describing where the stream was read from (not used)
     * 
     * @return the stream as a String or null if an I/O error occurred
     */
    @Nullable
    public static String readInEncodedStream(InputStream ins, String encoding, @Nullable Logger log, @Nullable String src) {
        return readInEncodedStream(ins, encoding, log, src, true);
    }

    /**
     * Read in a {@link InputStream} as a {@link String} using the given {@code encoding}.
     * 
     * @param ins {@link InputStream} to read (must not be null)
     * @param encoding how the stream is encoded
     * @param log optional log (not used)
     * @param src optional message describing where the stream was read from (not used)
     * @param addNewlines true if newlines should be added to the string builder for each line.  Also note that the line separator used in newlines is the platform default and not what was read in from the source.
     * 
     * @return the stream as a String or null if an I/O error occurred
     */
    @Nullable
    public static String readInEncodedStream(InputStream ins, String encoding, @Nullable Logger log, @Nullable String src, boolean addNewlines) {
        InputStreamReader fReader = null;
        BufferedReader fIn = null;
        String asStr;
        try {
            // An unknown encoding name raises UnsupportedEncodingException, which is an
            // IOException, so it yields null rather than throwing.
            fReader = new InputStreamReader(ins, encoding);
            fIn = new BufferedReader(fReader, FILE_BUFFER_SIZE);

            StringBuilder buf = STRING_BLDR.get();

            String lineFromFile;
            // readLine strips line terminators, so lines are rejoined with NEWLINE or with
            // nothing.
            while ((lineFromFile = fIn.readLine()) != null) {
                buf.append(lineFromFile);
                if (addNewlines) {
                    buf.append(NEWLINE);
                }
            }

            asStr = buf.toString();
            
        } catch (IOException e) {
            asStr = null;
        } finally {
            // Closing fIn also closes fReader and the caller's ins, so the later close of fReader
            // has no further effect.
            Closeables.closeQuietly(fIn);
            Closeables.closeQuietly(fReader);
        }
        return asStr;
    }

    StreamUtil() {
    }
}
