package quasalix.common.util;

import quasalix.common.ThreadLocalStringBuilder;
import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.AssertNonNullIfFalse;
import checkers.nullness.quals.AssertNonNullIfNonNull;
import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.NonNull;
import checkers.nullness.quals.Nullable;
import checkers.nullness.quals.PolyNull;
import checkers.nullness.quals.Pure;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Miscellaneous String utility functions.
 */
public final class StringUtil {
    /** UTF-8 */
    public static final String UTF_8 = "UTF-8";
    /** an empty byte array */
    @SuppressWarnings("null")
    private static final byte[] EMPTY = new byte[0];
    /** ThreadLocal StringBuilder */
    private static final ThreadLocalStringBuilder BLD = new ThreadLocalStringBuilder(256);
    /** comparator for sorting in ascending order */
    public static final Comparator<String> COMP_ASC = new SafeAscendingComparator<String>() {
        /** serialVersionUID */
        private static final long serialVersionUID = -7145902095785965244L;

        @Override
        protected int compareNonNullAsc(String o1, String o2) {
            return o1.compareTo(o2);
        }
    };
    /** case-insensitive comparator for sorting in ascending order */
    public static final Comparator<String> COMP_ASC_IC = new SafeAscendingComparator<String>() {
        /** serialVersionUID */
        private static final long serialVersionUID = -8154753756287166994L;

        @Override
        protected int compareNonNullAsc(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }
    };

    /** test cstr */
    @VisibleForTesting
    StringUtil() {
    }

    /**
     * Remove as many leading occurrences as possible.
     *
     * @param toTrim string from which occurrences should be removed
     * @param pattern pattern to remove
     * @return string with leading patterns removed.
     */
    public static String trimLeading(String toTrim, String pattern) {
        return trimLeading(toTrim, pattern, -1);
    }

    /**
     * Remove as many trailing occurrences as possible.
     *
     * @param toTrim string from which occurrences should be removed
     * @param pattern pattern to remove
     * @return string with trailing patterns removed.
     */
    public static String trimTrailing(String toTrim, String pattern) {
        return trimTrailing(toTrim, pattern, -1);
    }

    /**
     * Return an empty string in place of null.
     *
     * @param in the string to convert
     * @return <code>in</code>, or an empty string if <code>in</code> is
     *         <code>null</code>.
     */
    public static String nullToEmpty(@Nullable String in) {
        return in == null ? "" : in;
    }

    /**
     * @param ins Objects
     * @return the first non-null object in <code>ins</code>, or null if no
     *         non-null object could be found.
     */
    @PolyNull public static String firstNonNull(@PolyNull String[] ins) {
        if (ins != null) {
            for (int i = 0; i < ins.length; i++) {
                if (ins[i] != null) {
                    return ins[i];
                }
            }
        }
        return null;
    }

    /**
     * Remove as many leading occurrences as possible, up to a maximum of
     * <code>maxInstances</code>.
     *
     * @param toTrim string from which occurrences should be removed
     * @param pattern pattern to remove
     * @param maxInstances the number of occurrences to remove (use -1 to remove
     *            all occurrences)
     * @return string with up to the maximum number of leading patterns removed.
     */
    public static String trimLeading(String toTrim, String pattern, int maxInstances) {
        String toReturn = toTrim;
        int nofInstances = 0;
        int pattLen = pattern.length();
        while (toReturn.startsWith(pattern) && nofInstances != maxInstances) {
            toReturn = toReturn.substring(pattLen);
            ++nofInstances;
        }
        return toReturn;
    }

    /**
     * Remove as many trailing occurrences as possible, up to a maximum of
     * <code>maxInstances</code>.
     *
     * @param toTrim string from which instances of pattern should be removed
     * @param pattern pattern to remove
     * @param maxInstances the number of occurrences to remove (use -1 to remove
     *            all occurrences)
     * @return string with up to the maximum number of trailing patterns removed.
     */
    public static String trimTrailing(String toTrim, String pattern, int maxInstances) {
        String toReturn = toTrim;
        int nofInstances = 0;
        int pattLen = pattern.length();
        while (toReturn.endsWith(pattern) && nofInstances != maxInstances) {
            toReturn = toReturn.substring(0, toReturn.length() - pattLen);
            ++nofInstances;
        }
        return toReturn;
    }

    /**
     * Determine if <code>src</code> ends with <code>toComp</code> starting at
     * index <code>fromIdx</code>.<br>
     * Returns false if either <code>src</code> or <code>toComp</code> is null.
     *
     * @param src the sequence to search through
     * @param toComp the sequence to look for
     * @param fromIdx the start index
     * @return true if <code>toComp</code> is found at <code>fromIdx</code> and ends <code>src</code>
     */
    @AssertNonNullIfTrue({"#0", "#1"}) public static boolean endsWith(@Nullable String src, @Nullable String toComp,
            int fromIdx) {
        return (src != null && toComp != null) ? endsWithNC(src, toComp, fromIdx) : false;
    }

    /**
     * Determine if <code>src</code> ends with <code>toComp</code> starting at
     * index <code>fromIdx</code>.<br>
     * Does no null checks on any arguments
     *
     * @param src the sequence to search through
     * @param toComp the sequence to look for
     * @param fromIdx the start index
     * @return true if <code>toComp</code> is found at <code>fromIdx</code> and ends <code>src</code>
     * @precondition neither <code>src</code> nor <code>toComp</code> is null.
     * @throws NullPointerException if either <code>src</code> or
     *             <code>toComp</code> is null.
     */
    public static boolean endsWithNC(@NonNull String src, @NonNull String toComp, int fromIdx) {
        int szToComp = toComp.length();
        return fromIdx >= 0 && ((fromIdx + szToComp) == src.length()) ? src.regionMatches(fromIdx,
                toComp, 0, szToComp)
                : false;
    }

    /**
     * interns a potentially null string by interning the empty string instead.
     *
     * @param in the string to convert
     * @return <code>in</code>, or the interned empty string if <code>in</code>
     *         is <code>null</code>.
     */
    public static String safeIntern(@Nullable String in) {
        return in == null ? "".intern() : in.intern();
    }

    /**
     * Return true if {@code toCheck} is {@code null} or the empty string.
     *
     * @param toCheck string to analyze
     * @return true if <code>toCheck</code> is <code>null</code> or of length 0.
     */
    @AssertNonNullIfFalse("#0") public static boolean isNullOrEmpty(@Nullable String toCheck) {
        return toCheck == null ? true : toCheck.length() == 0;
    }

    /**
     * Return true if one of {@code toCheck} or {@code toCheck2} is {@code null}
     * or the empty string.
     *
     * @param toCheck string to analyze
     * @param toCheck2 param one
     * @return true if any of <code>toCheck</code> or {@code toCheck2} is
     *         {@code null} or of length 0.
     */
    @AssertNonNullIfFalse({"#0", "#1"}) public static boolean anyNullOrEmpty(
            @Nullable String toCheck, @Nullable String toCheck2) {
        return toCheck == null || toCheck.length() == 0 || toCheck2 == null
                || toCheck2.length() == 0;
    }

    /**
     * Return true if one of {@code toCheck}, {@code toCheck2} or {@code toCheck3}
     * is {@code null} or the empty string.
     *
     * @param toCheck string to analyze
     * @param toCheck2 param one
     * @param toCheck3 param two
     * @return true if any of <code>toCheck</code>, {@code toCheck2} or {@code toCheck3} is
     *         {@code null} or of length 0.
     */
    @AssertNonNullIfFalse({"#0", "#1", "#2"}) public static boolean anyNullOrEmpty(
            @Nullable String toCheck, @Nullable String toCheck2, @Nullable String toCheck3) {
        return anyNullOrEmpty(toCheck, toCheck2) || toCheck3 == null || toCheck3.length() == 0;
    }

    /**
     * Return true if any of the four params are {@code null} or the empty string.
     *
     * @param toCheck string to analyze
     * @param toCheck2 param one
     * @param toCheck3 param two
     * @param toCheck4 param three
     * @return true if any of the four params are {@code null} or of length 0.
     */
    @AssertNonNullIfFalse({"#0", "#1", "#2", "#3"}) public static boolean anyNullOrEmpty(
            @Nullable String toCheck, @Nullable String toCheck2, @Nullable String toCheck3,
            @Nullable String toCheck4) {
        return anyNullOrEmpty(toCheck, toCheck2) || anyNullOrEmpty(toCheck3, toCheck4);
    }

    /**
     * @param toCheck string to analyze
     * @return true if <code>toCheck</code> is {@code null} or blank.
     */
    @AssertNonNullIfFalse("#0") public static boolean isNullOrBlank(@Nullable String toCheck) {
        return isNullOrEmpty(toCheck) ? true : (Character.isWhitespace(toCheck.charAt(0)))
                && (toCheck.trim().length() == 0);
    }

    /**
     * Determine if <code>toCheck</code> contains <code>pattern</code>.<br>
     *
     * @param toCheck the string to look in
     * @param pattern the string to look for
     * @return true if <code>toCheck</code> contains <code>pattern</code>.
     */
    @AssertNonNullIfTrue({"#0", "#1"}) public static boolean contains(@Nullable String toCheck,
            @Nullable String pattern) {
        return countMatches(toCheck, pattern, 1) == 1;
    }

    /**
     * Counts the number of occurrences of a pattern in a String.
     *
     * @param toCheck the string to inspect
     * @param pattern the string to count
     * @return the number of occurrences
     */
    public static int countMatches(@Nullable String toCheck, @Nullable String pattern) {
        return countMatches(toCheck, pattern, Integer.MAX_VALUE);
    }

    /**
     * Counts the number of occurrences of a pattern in a String, up to a max of <code>maxMatches</code> occurrences.
     *
     * @param toCheck the string to inspect
     * @param pattern the string to count
     * @param maxMatches max number of matches to check for
     * @return the number of occurrences
     */
    public static int countMatches(@Nullable String toCheck, @Nullable String pattern,
            int maxMatches) {
        int count = 0;
        if (!isNullOrEmpty(toCheck) && !isNullOrEmpty(pattern)) {
            int startIdx = 0;
            while (count < maxMatches) {
                startIdx = toCheck.indexOf(pattern, startIdx);
                if (startIdx < 0) {
                    break;
                }
                startIdx += pattern.length();
                ++count;
            }
        }
        return count;
    }

    /**
     * @param toCheck String to check
     * @return true if <code>toCheck</code> is a non-null, non-white, non-empty String
     */
    @AssertNonNullIfTrue("#0") public static boolean isNotBlank(@Nullable String toCheck) {
        boolean result = false;

        if (!isNullOrEmpty(toCheck)) {
            int sz = toCheck.length();

            for (int i = 0; i < sz; i++) {
                if (!Character.isWhitespace(toCheck.charAt(i))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param toCheck the characters to check
     * @return true if <code>toCheck</code> is either null, empty, or all white space.
     */
    public static boolean isAllWhitespace(char[] toCheck) {
        return toCheck == null ? true : isAllWhitespace(toCheck, 0, toCheck.length);
    }

    /**
     * @param toCheck the characters to check
     * @param from the start index to check from
     * @param len the number of characters to check
     * @return true if <code>toCheck</code> is either null, empty, or all white space.
     */
    public static boolean isAllWhitespace(char[] toCheck, int from, int len) {
        boolean result = true;
        if (toCheck != null) {
            for (int i = from; i < from + len; i++) {
                if (!Character.isWhitespace(toCheck[i])) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * adds quotes around a string.
     *
     * @param toUpdate string to quote
     * @return &quot;<code>&lt;toUpdate&gt;</code>&quot;
     */
    public static String addQuotes(@Nullable String toUpdate) {
        String s;
        if (toUpdate == null) {
            s = "\"\"";
        } else {
            StringBuilder bld = BLD.get();
            bld.ensureCapacity(toUpdate.length() + 2);
            s = bld.append('"').append(toUpdate).append('"').toString();
        }
        return s;
    }

    /**
     * Create a new string using the UTF-8 encoding.
     *
     * @param rawBytes array of bytes to convert into a string
     * @return the new String, with runtime encoding exceptions masked
     */
    public static String fromUTF8Bytes(@Nullable byte[] rawBytes) {
        return fromBytesInEncoding(rawBytes, UTF_8);
    }

    /**
     * Create a new string using the specified encoding.
     *
     * @param rawBytes array of bytes to convert into a string
     * @param encoding the encoding to be used.
     * @return the new String, with runtime encoding exceptions masked
     */
    public static String fromBytesInEncoding(@Nullable byte[] rawBytes, String encoding) {
        if (rawBytes != null) {
            try {
                return new String(rawBytes, encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return "";
    }

    /**
     * Rewrite string for safe use by {@link java.util.regex.Matcher}.<br/>
     * Fixes to this point include $
     *
     * @param toFix string to fix
     * @return an equivalent string where problems associated with special characters such as $ have
     *         been fixed.
     */
    public static String makeSafeReplacement(@Nullable String toFix) {
        return toFix == null ? "" : toFix.replace("\\", "\\\\").replace("$", "\\$");
    }

    /**
     * Returns a substring of the specified string up to but not including the first match for <code>matching</code>.<br>
     * If <code>matching</code> can't be found in <code>from</code>, the function returns string <code>from</code>.
     *
     * @param from string to check
     * @param matching string to match
     * @return a substring of the specified string, or the string itself if <code>matching</code> couldn't be found
     */
    public static String substringBefore(String from, String matching) {
        if (matching.length() > 0) {
            int idx = from.indexOf(matching);
            if (idx >= 0) {
                from = from.substring(0, idx);
            }
        }
        return from;
    }

    /**
     * Returns a byte[] representation of <code>rawString</code> using the UTF-8 encoding.
     *
     * @param rawString string to convert into a sequence of bytes
     * @return byte-array representing the specified string using UTF-8 encoding
     */
    public static byte[] getUTF8Bytes(@Nullable String rawString) {
        return getBytesInEncoding(rawString, UTF_8);
    }

    /**
     * Returns a byte[] representation of <code>rawString</code> using the specified encoding.<br>
     * If <code>rawString</code> is <code>null</code> or the encoding is not supported,<br>
     * returns the empty byte array {@link #EMPTY}.
     *
     * @param rawString string to convert into a sequence of bytes
     * @param encoding encoding to use (e.g <code>StringUtil.UTF_8</code>)
     * @return byte-array representing the specified string using the specified encoding
     */
    public static byte[] getBytesInEncoding(@Nullable String rawString, String encoding) {
        if (rawString != null) {
            try {
                return rawString.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return EMPTY;
    }

    /**
     * @param in input array
     * @return a new array where each entry has been processed with {@link String#trim()}.
     */
    public static String[] trimAll(String[] in) {
        String[] out = null;
        for (int i = 0; i < in.length; i++) {
            String curr = in[i];
            String trimmed = curr.trim();
            if (out == null) {
                if (trimmed.equals(curr)) {
                    continue;
                }
                out = new String[in.length];
                System.arraycopy(in, 0, out, 0, i);
            }
            out[i] = trimmed;
        }
        return Objects.firstNonNull(out, in);
    }

    /**
     * @param in input array
     * @return a new array that does not contain entries matching {@link #isNullOrBlank}.
     */
    public static String[] dropAllNullOrBlank(String[] in) {
        if (!ArrayUtils.isNullOrEmpty(in)) {
            int i = 0;
            int count = 0;
            for (i = 0; i < in.length; i++) {
                if (isNullOrBlank(in[i])) {
                    ++count;
                }
            }
            if (count != 0) {
                String[] out = new String[in.length - count];
                int j = 0;
                for (i = 0; i < in.length; i++) {
                    String curr = in[i];
                    if (isNullOrBlank(curr)) {
                        continue;
                    }
                    out[j++] = curr;
                }
                in = out;
            }
        }
        return in;
    }

    /**
     * @param in input array
     * @return a new array where each entry has been processed with {@link String#toLowerCase()}.
     */
    public static String[] lcAll(String[] in) {
        String[] out = null;
        for (int i = 0; i < in.length; i++) {
            String curr = in[i];
            String lowerCased = curr.toLowerCase();
            if (out == null) {
                if (lowerCased.equals(curr)) {
                    continue;
                }
                out = new String[in.length];
                System.arraycopy(in, 0, out, 0, i);
            }
            out[i] = lowerCased;
        }
        return Objects.firstNonNull(out, in);
    }

    /**
     * @param toTest string to test for prefix
     * @param fromSearchStrings collection of strings to search for
     * @return the prefix (if any) found in <code>toTest</code>, or null if no
     *         prefix could be identified.
     */
    @AssertNonNullIfNonNull("#0") @Nullable public static String startsWithAny(String toTest,
            Collection<String> fromSearchStrings) {
        if (!isNullOrBlank(toTest)) {
            for (String check : fromSearchStrings) {
                if (toTest.startsWith(check)) {
                    return check;
                }
            }
        }
        return null;
    }

    /**
     * @param toTest check for this suffix
     * @param fromSearchStrings the suffixes we check for
     * @return the first encountered matching suffix, or null if no match.
     */
    @AssertNonNullIfNonNull("#0") @Nullable public static String endsWithAny(String toTest,
            Collection<String> fromSearchStrings) {
        if (!isNullOrBlank(toTest)) {
            for (String check : fromSearchStrings) {
                if (toTest.endsWith(check)) {
                    return check;
                }
            }
        }
        return null;
    }

    /**
     * @param toTest check for this suffix
     * @param fromSearchStrings list of suffixes we check for
     * @return the index of the first encountered matching suffix, or -1 if no match.
     */
    @AssertNonNullIfNonNull("#0") @Nullable public static int endsWithAnyIdx(String toTest,
            List<String> fromSearchStrings) {
        if (!isNullOrBlank(toTest)) {
            for (int i = 0; i < fromSearchStrings.size(); i++) {
                String check = fromSearchStrings.get(i);
                if (toTest.endsWith(check)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param toTest string containing target
     * @param fromSearchStrings matching test strings
     * @return the first element found in <code>toTest</code>, or
     *         <code>null</code> if no match.
     */
    @AssertNonNullIfNonNull("#0") @Nullable public static String containsAny(String toTest,
            Collection<String> fromSearchStrings) {
        if (!isNullOrBlank(toTest)) {
            for (String check : fromSearchStrings) {
                if (toTest.contains(check)) {
                    return check;
                }
            }
        }
        return null;
    }

    /**
     * Performs necessary HTML quoting.
     *
     * @param aString String for which quoting is required.
     * @return quoted string.
     */
    @AssertNonNullIfNonNull("#0") @PolyNull @Pure public static String htmlQuoteForJSON(
            @PolyNull String aString) {
        return aString != null ? htmlQuoteForJSONSafe(aString) : null;
    }

    /**
     * Performs necessary HTML quoting.
     *
     * @param aString non-null String for which quoting is required.
     * @return quoted string.
     * @precondition aString != null
     */
    @SuppressWarnings("pure")
    public static String htmlQuoteForJSONSafe(String aString) {
        return aString.replaceAll("&", "&amp;").replaceAll("'", "&rsquo;");
    }

    /**
     * Format string <code>aFormat</code> as per the {@link String#format} documentation, without
     * causing any exceptions.<br>
     * The function relies on the system default locale.
     *
     * @param aFormat the format string
     * @param objects the objects to refer to in the format string
     * @return a formatted string (or an empty string if a recoverable error is encountered).
     */
    public static String safeFormat(@Nullable String aFormat, @Nullable Object... objects) {
        String toReturn = "";
        if (Objects.allNonNull(aFormat, objects)) {
            try {
                toReturn = String.format(Locale.getDefault(), aFormat, objects);
            } catch (Exception e) {
                // Intentionally blank
            }
        }
        return toReturn;
    }

    /**
     * @param aString1 first string
     * @param aString2 second string
     * @return <code>true</code> if
     *         <code>aString1.compareTo(aString2) &lt; 0</code>
     *         or <code>false</code> if either of the arguments is <code>null</code> or the order is not the one specified.
     */
    @AssertNonNullIfTrue({"#0", "#1"}) public static boolean areOrderedAscending(
            @Nullable String aString1, @Nullable String aString2) {
        return Objects.allNonNull(aString1, aString2) && aString1.compareTo(aString2) < 0;
    }

    /**
     * @param aString1 first string
     * @param aString2 second string
     * @return <code>true</code> if
     *         <code>aString1.compareTo(aString2) &gt; 0</code>
     *         or <code>false</code> if either of the arguments is <code>null</code> or the order is not the one specified.
     */
    @AssertNonNullIfTrue({"#0", "#1"}) public static boolean areOrderedDescending(
            @Nullable String aString1, @Nullable String aString2) {
        return Objects.allNonNull(aString1, aString2) && aString1.compareTo(aString2) > 0;
    }

    /**
     * Identifies the index of the specified <code>separator</code> within <code>baseString</code>,
     * and returns the {@code baseString} up to but not including the separator.
     *
     * @param baseString string to check
     * @param separator sequence to find within {@code baseString}
     * @return a substring of {@code baseString} ending immediately before the <code>separator</code>, or
     *         {@code baseString} itself if :
     * <ul>
     * <li>the separator was not found within the string</li>
     * <li>any of the arguments were null or empty</li>
     * </ul>
     */
    @AssertNonNullIfNonNull({"#0", "#1"}) @Nullable
    public static String substringBeforeSeparator(@Nullable String baseString,
            @Nullable String separator) {
        if (!isNullOrEmpty(baseString) && !isNullOrEmpty(separator)) {
            int indexOfSeparator = baseString.indexOf(separator);
            if (indexOfSeparator >= 0) {
                baseString = baseString.substring(0, indexOfSeparator);
            }
        }
        return baseString;
    }

    /**
     * Test if some string <code>aBoolString</code> seems to represent the boolean <em>True</em>.
     *
     * @param aBoolString value to check
     * @param aDefault default value to return, if <code>aBoolString</code> could not be converted
     *            to a boolean value
     * @return
     *         <code>true</code> if <code>aBoolString</code> seems to represent such a value, or
     *         <code>false</code> if
     *         <code>aBoolString</code> seems to represent <em>False</em>. If neither assertion can
     *         be made (e.g.
     *         <code>aBoolString</code> is <code>null</code>), then the provided
     *         <code>default</code> value is returned
     */
    public static boolean stringToBool(@Nullable String aBoolString, boolean aDefault) {
        if (!isNullOrBlank(aBoolString)) {
            if (aBoolString.toUpperCase().equals("TRUE") || aBoolString.toUpperCase().equals("Y")) {
                aDefault = true;
            } else if (aBoolString.toUpperCase().equals("FALSE")
                    || aBoolString.toUpperCase().equals("N")) {
                aDefault = false;
            }
        }
        return aDefault;
    }
}
