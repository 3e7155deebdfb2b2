/*
 * Static helpers for local files and "/"-joined path strings: creating and deleting directories
 * and files, existence checks, reading a file as text, MD5 checksums, listing subdirectory names
 * and byte copying. Most methods take a nullable File or path and report failure with false or
 * null instead of an exception; toParentFile throws instead. Reading, checksumming and copying
 * close their streams through Closeables.closeQuietly in a finally block, so callers never hold an
 * open stream.
 */
package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.io.Closeables;
import quasalix.common.io.StreamUtil;

import checkers.nullness.quals.AssertNonNullAfter;
import checkers.nullness.quals.AssertNonNullIfNonNull;
import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;
import checkers.nullness.quals.PolyNull;
import checkers.nullness.quals.Pure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileUtil {
    /**
     * Used to join components in appendPathComponent and to split them in lastPathComponentOf,
     * whatever the platform separator is.
     */
    public static final String PATH_DIR_SEPARATOR = "/";

    @VisibleForTesting
    protected FileUtil() {
    }

    /**
     * True for a directory that already exists or that mkdirs creates along with any missing
     * parents; null, or an existing plain file, gives false.
     */
    @AssertNonNullIfTrue("#0")
    public static boolean createDir(final @Nullable File dir) {
        return dir != null ? dir.exists() ? dir.isDirectory() : dir.mkdirs() : false;
    }

    /**
     * Recursively delete a specified file or directory
     * 
     * @param fileOrDirectory The file or directory to remove
     * @return {@code boolean true} iff the complete delete process was successful, {@code false} otherwise
     */
    @AssertNonNullIfTrue("#0")
    public static boolean recursiveDelete(final @Nullable File fileOrDirectory) {
        final boolean result;
        if (fileOrDirectory != null) {
            boolean allGood = true;
            // listFiles returns null for a plain file, so a file skips the loop and is just
            // deleted.
            final File[] listFiles = fileOrDirectory.listFiles();
            if (listFiles != null) {
                for (final File child : listFiles) {
                    // Once a child fails, allGood short-circuits the call, so the remaining
                    // children are not visited and stay on disk.
                    if (!allGood || !recursiveDelete(child)) {
                        allGood = false;
                    }
                }
            }
            // The node itself is deleted only if every visited child was, since deleting a
            // directory that still holds entries fails.
            result = allGood && fileOrDirectory.delete();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A path with no parent part, such as new File("a"), raises the NullPointerException naming
     * that path.
     */
    @AssertNonNullAfter("#0")
    public static File toParentFile(File in) throws NullPointerException {
        final File out = in.getParentFile();
        if (out == null) {
            throw new NullPointerException("Missing parent for " + in);
        }
        return out;
    }

    @AssertNonNullIfTrue("#0")
    public static boolean fileOrDirectoryExists(final @Nullable String aFileOrDirectoryPath) {
        final boolean exists;
        if (aFileOrDirectoryPath != null) {
            final File file = new File(aFileOrDirectoryPath);
            exists = file.exists();
        } else {
            exists = false;
        }
        return exists;
    }

    @AssertNonNullIfTrue("#0")
    public static boolean fileExists(final @Nullable String aFilePath) {
        boolean exists = false;
        if (aFilePath != null) {
            final File file = new File(aFilePath);
            // Only a regular file counts; a directory at that path gives false, unlike
            // fileOrDirectoryExists.
            if (file.exists() && file.isFile()) {
                exists = true;
            }
        }
        return exists;
    }

    @AssertNonNullIfTrue("#0")
    public static boolean deleteFileOrDirectory(final @Nullable String aFileOrDirectoryPath) {
        final boolean delete;
        // A null or missing path gives false without touching the disk; File.delete does not
        // recurse, so a non-empty directory also gives false.
        if (fileOrDirectoryExists(aFileOrDirectoryPath)) {
            final File file = new File(aFileOrDirectoryPath);
            delete = file.delete();
        } else {
            delete = false;
        }
        return delete;
    }

    @Nullable
    @Pure
    @AssertNonNullIfNonNull({ "#0", "#1" })
    public static String appendPathComponent(final @Nullable String aPath, final @Nullable String... aComponentsToAppend) {
        // Stays null when aPath is null or when StringUtil.firstNonNull yields no component.
        String result = null;
        if (aPath != null) {
            final String first = StringUtil.firstNonNull(aComponentsToAppend);
            if (first != null) {
                // Capacity guess only, e.g. 3 components with first "bin" give 3 * (1 + 3) = 12;
                // the builder grows past it as needed.
                final int szEst = aComponentsToAppend.length * (PATH_DIR_SEPARATOR.length() + first.length());
                final StringBuilder path = new StringBuilder(szEst).append(aPath);
                // Null components are skipped, so "usr" with {null, "bin", "ls"} gives
                // "usr/bin/ls".
                for (final String pathComp : aComponentsToAppend) {
                    if (pathComp != null) {
                        path.append(PATH_DIR_SEPARATOR).append(pathComp);
                    }
                }
                result = path.toString();
            }
        }
        return result;
    }

    @Pure
    @PolyNull
    @AssertNonNullIfNonNull("#0")
    public static String lastPathComponentOf(final @PolyNull String aPath) {
        return aPath != null ? lastPathComponentLastCopy(aPath, aPath.length()) : null;
    }

    /**
     * Looks only at aPath up to fromIndex; each recursion drops one trailing separator. Traces:
     * "a/b/" finds loc 3 == lastIdx, recurses with 3, finds loc 1 and gives "b"; "/" recurses to
     * fromIndex 0 and gives "".
     */
    private static String lastPathComponentLastCopy(final String aPath, final int fromIndex) {
        final String out;
        if (fromIndex == 0) {
            out = "";
        } else {
            final int lastIdx = fromIndex - 1;
            final int loc = aPath.lastIndexOf(PATH_DIR_SEPARATOR, lastIdx);
            if (loc != -1) {
                if (loc == lastIdx) {
                    // Trailing separator: skip it and look further back
                    out = lastPathComponentLastCopy(aPath, loc);
                } else {
                    out = aPath.substring(loc + 1, fromIndex);
                }
            } else {
                // Reached after trailing separators were cut, e.g. "abc/" ends here with fromIndex
                // 3 and gives "abc"; plain "abc" returns aPath itself.
                if (fromIndex < aPath.length()) {
                    out = aPath.substring(0, fromIndex);
                } else {
                    out = aPath;
                }
            }
        }
        return out;
    }

    @AssertNonNullIfNonNull("#0")
    public static @Nullable String readTextFromFile(final String aFilePath) {
        return readTextFromFile(aFilePath, "UTF-8", true);
    }

    @AssertNonNullIfNonNull("#0")
    public static @Nullable String readTextFromFile(final String aFilePath, final String encoding, final boolean dropEOL) {
        String text = null;
        // The check also passes for a directory; FileInputStream then throws
        // FileNotFoundException, so the result stays null.
        if (fileOrDirectoryExists(aFilePath)) {
            final File file = new File(aFilePath);
            FileInputStream fIns = null;
            try {
                fIns = new FileInputStream(file);
                text = StreamUtil.readInEncodedStream(fIns, encoding, null, "FileUtil",
                        !dropEOL);
            } catch (final FileNotFoundException e) {
                // Not openable after all: no text
            } finally {
                Closeables.closeQuietly(fIns);
            }
        }
        return text;
    }

    @AssertNonNullIfTrue({ "#0", "#1" })
    public static boolean validateMD5(final File aFile, final String aExpectedChecksum) {
        // Null arguments or an unopenable file give false; the hex comparison ignores case.
        if (Objects.allNonNull(aFile, aExpectedChecksum)) {
            final String fileMD5 = calculateMD5(aFile);
            if (fileMD5 != null) {
                return fileMD5.equalsIgnoreCase(aExpectedChecksum);
            }
        }
        return false;
    }

    @Nullable
    public static String calculateMD5(final File aFile) {
        final InputStream is;
        try {
            is = new FileInputStream(aFile);
        } catch (final FileNotFoundException e) {
            return null;
        }
        try {
            return MD5Utils.generateMD5Hash(is);
        } finally {
            Closeables.closeQuietly(is);
        }
    }

    /**
     * Accepts an entry only when dir plus name is a directory, so plain files drop out of list
     * results.
     */
    @VisibleForTesting
    static final FilenameFilter DIRNAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isDirectory();
        }
    };

    @AssertNonNullIfNonNull("#0")
    @Nullable
    public static List<String> getSubsdirectories(final @Nullable String aPath) {
        if (aPath != null) {
            final File file = new File(aPath);
            if (file.exists() && file.isDirectory()) {
                final String[] filtered = file.list(DIRNAME_FILTER);
                if (filtered != null) {
                    return Arrays.asList(filtered);
                }
            }
        }
        return null;
    }

    public static boolean copy(final String srcPath, final String destPath) {
        boolean copied = false;
        // Copies only when both paths are non-empty, the source is a regular file and no regular
        // file exists at the destination.
        if (!StringUtil.anyNullOrEmpty(srcPath, destPath) && fileExists(srcPath) && !fileExists(destPath)) {
            InputStream in = null;
            OutputStream out = null;
            try {
                final File outFile = new File(destPath);
                in = new FileInputStream(new File(srcPath));
                // Opened after the source, so a source that fails to open leaves no destination
                // file created.
                out = new FileOutputStream(outFile);

                final byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Set only after the loop reaches end of stream, so any IOException leaves false.
                copied = true;
            } catch (final IOException ex) {
                // Do nothing, just close the streams, should be okay!
            } finally {
                Closeables.closeQuietly(in);
                Closeables.closeQuietly(out);
            }
        }
        return copied;
    }
}
