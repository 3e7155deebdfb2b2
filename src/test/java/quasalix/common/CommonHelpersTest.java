/*
 * Plain JUnit tests of the shared helpers: file reading, copying and MD5, zip extraction, MD5 of
 * strings, bytes and streams, date and weekday parsing, blank checks, sorted sets, list
 * transforms, map helpers and the id cache. Files are created under a TemporaryFolder rule, so
 * each test gets its own directory, removed afterwards.
 */
package quasalix.common;

import static org.junit.Assert.*;

import quasalix.common.collections.ArraySet;
import quasalix.common.collections.CollectionUtils;
import quasalix.common.id.IdFor;
import quasalix.common.id.IdForCache;
import quasalix.common.id.IdForCacheFactory;
import quasalix.common.util.DateUtils;
import quasalix.common.util.FileUtil;
import quasalix.common.util.Function;
import quasalix.common.util.MD5Utils;
import quasalix.common.util.MapUtils;
import quasalix.common.util.StringUtil;
import quasalix.common.util.ZipUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonHelpersTest {
    /**
     * Lower-case hex MD5 of the three bytes abc.
     */
    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesAreReadCopiedAndCheckedByMD5() throws IOException {
        File src = tmp.newFile("a.txt");
        Files.write(src.toPath(), "abc\nline2\n".getBytes(StandardCharsets.UTF_8));
        String dest = new File(tmp.getRoot(), "b.txt").getPath();

        assertTrue(FileUtil.fileExists(src.getPath()));
        // A directory does not count as an existing file.
        assertFalse(FileUtil.fileExists(tmp.getRoot().getPath()));
        // The text comes back with its newlines intact.
        assertEquals("abc\nline2\n", FileUtil.readTextFromFile(src.getPath(), "UTF-8", false));
        // A missing file gives null rather than an exception.
        assertNull(FileUtil.readTextFromFile(dest));
        assertTrue(FileUtil.copy(src.getPath(), dest));
        // copy returns false when the destination already exists.
        assertFalse("never overwrites", FileUtil.copy(src.getPath(), dest));
        String md5 = FileUtil.calculateMD5(new File(dest));
        // The comparison ignores hex case, so an upper-case digest still validates.
        assertTrue(FileUtil.validateMD5(new File(dest), md5.toUpperCase()));
        assertFalse(FileUtil.validateMD5(new File(dest), MD5_ABC));
        // A missing file gives a null digest.
        assertNull(FileUtil.calculateMD5(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void zipIsExtractedButNotOutsideItsDestination() throws IOException {
        File zip = tmp.newFile("z.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry lands inside the destination; the other names a path one level above it.
            for (String name : new String[] { "dir/inner.txt", "../escape.txt" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        File dest = new File(tmp.getRoot(), "out");
        assertTrue(ZipUtil.extractZipFile(zip, dest.getPath()));
        // Entries are written under their relative paths, with the subdirectory created as needed;
        // each holds its own name as content.
        assertEquals("dir/inner.txt", new String(Files.readAllBytes(new File(dest, "dir/inner.txt").toPath()),
                StandardCharsets.UTF_8));
        // The ../ entry is not written beside the destination, yet extraction as a whole still
        // returns true.
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
        // A missing archive gives false.
        assertFalse(ZipUtil.extractZipFile(new File(tmp.getRoot(), "none.zip"), dest.getPath()));
    }

    @Test
    public void md5OfBytesIsRightAfterAFailedStreamRead() {
        assertEquals(MD5_ABC, MD5Utils.generateMD5Hash("abc"));
        // Returns three bytes and then throws, so the hash input breaks off mid-stream.
        InputStream failing = new InputStream() {
            private int left = 3;

            @Override
            public int read() throws IOException {
                if (left-- > 0) {
                    return 'x';
                }
                throw new IOException("broken");
            }
        };
        // A failed read yields thirty-two zeros rather than a partial digest, and the later byte
        // and stream calls still give the right hash, so nothing is left over from the failure.
        assertEquals("00000000000000000000000000000000", MD5Utils.generateMD5Hash(failing));
        assertEquals(MD5_ABC, MD5Utils.generateMD5Hash("abc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(MD5_ABC, MD5Utils.generateMD5Hash(new ByteArrayInputStream("abc".getBytes())));
    }

    @Test
    public void datesAndDaysAsTheLoadersReadThem() throws Exception {
        Calendar cal = Calendar.getInstance();
        // Dates are year-month-day, and single-digit months and days are accepted.
        cal.setTime(DateUtils.parseDateLT("2024-1-8"));
        assertEquals(2024, cal.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, cal.get(Calendar.MONTH));
        // 8 January 2024 is a Monday, so getDayLT numbers Monday as 1, the same numbering
        // getMatchingDaysA uses below.
        assertEquals(1, DateUtils.getDayLT(cal.getTime()));
        // Moves the time to the last hour of the same day, with milliseconds at 999.
        cal.setTimeInMillis(DateUtils.getNearlyMidnightLT(cal.getTimeInMillis()));
        assertEquals(23, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(999, cal.get(Calendar.MILLISECOND));
        // Names are trimmed and case-insensitive, a repeated day is kept once and an unknown name
        // is dropped: mon, wed, mon gives 1, 3.
        assertEquals(Arrays.asList(1, 3), DateUtils.getMatchingDaysA(" Mon, wed ,mon, funday"));
        assertTrue(DateUtils.getMatchingDaysA("  ").isEmpty());
        try {
            // A trailing time makes the whole string fail to parse.
            DateUtils.parseDateLT("2024-01-08 10:00");
            fail();
        } catch (java.text.ParseException expected) {
        }
    }

    @Test
    public void stringsAsTheLoadersReadThem() {
        assertTrue(StringUtil.isNullOrBlank(null));
        assertTrue(StringUtil.isNullOrBlank(" \t"));
        assertFalse(StringUtil.isNullOrBlank(" a"));
        assertTrue(StringUtil.isNotBlank(" a"));
        assertFalse(StringUtil.isNotBlank("  "));
        // Each element is trimmed and the order is kept.
        assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.trimAll(new String[] { "a", " b", "c " }));
    }

    @Test
    public void collectionHelpers() {
        // Duplicates collapse and the set keeps its elements sorted, whatever order they were
        // added in.
        ArraySet<String> set = new ArraySet<String>(Arrays.asList("b", "a", "b"));
        set.add("c");
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(set.toArray()));
        assertEquals("a", set.first());
        // tailSet includes its starting element.
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(set.tailSet("b").toArray()));
        assertTrue(set.remove("b"));
        assertFalse(set.contains("b"));
        // Built from a single element, the set still accepts adds and removes.
        ArraySet<String> one = new ArraySet<String>("b");
        assertTrue(one.add("a") && one.remove("b"));
        assertEquals("a", one.first());
        List<String> single = new ArrayList<String>(Arrays.asList("a"));
        // copyAsList gives a different list object even for one element.
        assertNotSame(single, CollectionUtils.copyAsList(single));

        Function<String, Integer> len = new Function<String, Integer>() {
            @Override
            public Integer transform(String from) {
                // Empty strings map to null so the dropping below can be seen.
                return from.isEmpty() ? null : from.length();
            }
        };
        // a gives 1, the empty string gives null and is left out, abc gives 3.
        assertEquals(Arrays.asList(1, 3), CollectionUtils.transformDropNulls(Arrays.asList("a", "", "abc"), len));
        // A null list gives an empty result, not null.
        assertTrue(CollectionUtils.transform((List<String>) null, len).isEmpty());

        Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
        // extractList creates and stores a list for a missing key, so the add is seen through the
        // map.
        MapUtils.extractList(map, "k").add(1);
        assertEquals(Arrays.asList(1), map.get("k"));
        // An empty key or a null value adds nothing and returns false.
        assertFalse(MapUtils.addIfKeyNotEmpty(map, "", null));
        assertFalse(MapUtils.addIfKeyValueNotEmpty(map, "v", null));

        IdForCache<String, Object> cache = IdForCacheFactory.createCache(String.class, Object.class);
        IdFor<Object> id = new IdFor<Object>() {
        };
        // A second createCache for the same pair of classes finds the id registered here; a cache
        // made with a null key class does not.
        cache.register("x", id);
        assertSame(id, IdForCacheFactory.createCache(String.class, Object.class).lookup("x"));
        assertNull(IdForCacheFactory.createCache(null, Object.class).lookup("x"));
    }
}
