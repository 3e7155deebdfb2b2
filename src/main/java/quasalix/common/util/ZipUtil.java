package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Utility methods for handling zip files */
public final class ZipUtil {
    /** Size of buffers used for reading/writing zip. */
    private static final int BUFFSIZE_8K = 8 * 1024;

    /** Test constructor */
    @VisibleForTesting
    ZipUtil() {
    }

    /**
     * Extract contents of zip file to specified destination path.
     *
     * @param aZipFile source file whose contents are to be extracted
     * @param aDestPath path specification for root target directory
     * @return <code>true</code> if contents were successfully extracted.
     */
    public static boolean extractZipFile(File aZipFile, String aDestPath) {
        boolean success = false;
        if (Objects.allNonNull(aZipFile, aDestPath)) {
            InputStream zipInStr = null;
            try {
                zipInStr = new FileInputStream(aZipFile);
                success = extractZipFile(zipInStr, aDestPath);
            } catch (FileNotFoundException e) {
                // Missing file: report failure
            } finally {
                // Release the zip input stream resources if necessary
                Closeables.closeQuietly(zipInStr);
            }
        }
        return success;
    }

    /**
     * Extract contents of zip file to specified destination path.
     * Entries that fail to extract are skipped.
     *
     * @param aInputStream stream on a valid zip file whose contents are to be extracted
     * @param aDestPath path specification for root target directory
     * @return <code>true</code> if contents from input stream were successfully
     *         extracted.
     */
    public static boolean extractZipFile(InputStream aInputStream, String aDestPath) {
        boolean success = false;
        if (Objects.allNonNull(aInputStream, aDestPath)) {
            @SuppressWarnings("ConstantConditions")
            File destRoot = new File(aDestPath);
            // Create the output directory (if necessary)
            if (FileUtil.createDir(destRoot)) {
                // Create a dedicated zip input stream on the caller provided stream
                BufferedInputStream buffInStr = new BufferedInputStream(aInputStream, BUFFSIZE_8K);
                ZipInputStream zipInputStream = new ZipInputStream(buffInStr);
                try {
                    //loop through zip file, and write files to the destination
                    for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null;) {
                        try {
                            File entryFile = new File(destRoot, entry.getName());
                            // Skip entries that would be written outside the destination
                            if (!isWithin(destRoot, entryFile)) {
                                continue;
                            }
                            //if the file is a directory, create it in the destination
                            if (entry.isDirectory()) {
                                FileUtil.createDir(entryFile);

                            } else {

                                //else create the file in the destination
                                //Check if parent folder has been created (for folders inside parent folder)
                                @SuppressWarnings("null") File parentFile = entryFile.getParentFile();
                                assert parentFile != null : "@SuppressWarnings(nullness)";
                                if (!parentFile.exists()) {
                                    FileUtil.createDir(parentFile);
                                }
                                FileOutputStream fOut = new FileOutputStream(entryFile);
                                BufferedOutputStream buffOutStream =
                                        new BufferedOutputStream(fOut, BUFFSIZE_8K);
                                try {
                                    byte[] buffer = new byte[2048];
                                    for (int count; (count = zipInputStream.read(buffer, 0, buffer.length)) >= 0;) {
                                        buffOutStream.write(buffer, 0, count);
                                    }
                                    zipInputStream.closeEntry();
                                } finally {
                                    Closeables.closeQuietly(buffOutStream);
                                    Closeables.closeQuietly(fOut);
                                }
                            }
                            // A problem caused the write to fail
                        } catch (Exception e) {
                            // Skip this entry and go on with the next one
                        }
                    }
                    //now all the files are written
                    success = true;
                    // Reading the next entry failed
                } catch (Exception zipFailure) {
                    // Quietly handle and return false
                } finally {
                    // Close and release the zip stream resources
                    Closeables.closeQuietly(buffInStr);
                    Closeables.closeQuietly(zipInputStream);
                }
            }
        }
        return success;
    }

    /**
     * @param aRoot root directory
     * @param aFile file to check
     * @return <code>true</code> if <code>aFile</code> lies inside <code>aRoot</code>.
     * @throws IOException if a canonical path cannot be resolved
     */
    private static boolean isWithin(File aRoot, File aFile) throws IOException {
        String rootPath = aRoot.getCanonicalPath() + File.separator;
        return aFile.getCanonicalPath().startsWith(rootPath);
    }
}
