/*
 * Null-tolerant helpers around org.json. The typed getters return the caller's default when the
 * object, the key or the value is missing or JSON null, or when conversion fails, logging an error
 * in that last case. getOptJSONString returns null in the same cases instead.
 * getPropsFromCleanedJSONObj adapts a JSON object to the PropertiesLoader interface by routing
 * each call to these getters, which is how FromJSONLoader hands JSON data to LoaderHelper. The
 * rest appends collections to arrays, tests arrays for emptiness and renders objects as compact or
 * indented text.
 */
package quasalix.wf.node.loader;

import quasalix.common.annotations.VisibleForTesting;
import quasalix.common.collections.CollectionUtils;
import quasalix.common.persist.PropertiesLoader;
import quasalix.common.util.Objects;

import checkers.nullness.quals.AssertNonNullIfFalse;
import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

  /**
   * Spaces added per nesting level in the indented output.
   */
  private static final int HUMANFRIENDLY_INDENT_FACTOR = 2;

  static final private Logger LOG = Logger.getLogger(JSONUtil.class);

  public static long getCleanedJSONLong(
      @Nullable JSONObject aJSONobj, @Nullable String aKey, long aDefault) {
    // Example: with aDefault 5, a missing key or {"n":null} returns 5 without calling getLong;
    // only a value getLong cannot convert is logged.
    if (hasObjKeyAndDefinedValue(aJSONobj, aKey)) {
      try {
        aDefault = aJSONobj.getLong(aKey);
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONLong(): " + e.getMessage());
      }
    }
    return aDefault;
  }

  public static double getCleanedJSONDouble(
      @Nullable JSONObject aJSONobj, @Nullable String aKey, double aDefault) {

    if (hasObjKeyAndDefinedValue(aJSONobj, aKey)) {
      try {
        aDefault = aJSONobj.getDouble(aKey);
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONDouble(): " + e.getMessage());
      }
    }
    return aDefault;
  }

  public static int getCleanedJSONInt(
      @Nullable JSONObject aJSONobj, @Nullable String aKey, int aDefault) {
    if (hasObjKeyAndDefinedValue(aJSONobj, aKey)) {
      try {
        // The log message names the double getter even though this reads an int.
        aDefault = aJSONobj.getInt(aKey);
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONDouble(): " + e.getMessage());
      }
    }
    return aDefault;
  }

  public static String getCleanedJSONString(
      @Nullable JSONObject aJSONobj, @Nullable String aKey, String aDefault) {
    if (hasObjKeyAndDefinedValue(aJSONobj, aKey)) {
      try {
        // firstNonNull keeps a null from getString from replacing the default.
        return Objects.firstNonNull(aJSONobj.getString(aKey), aDefault);
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONString(): " + e.getMessage());
      }
    }
    return aDefault;
  }

  @AssertNonNullIfTrue({
    "#0",
    "#1"
  })
  static boolean hasObjKeyAndPerhapsNullValue(
      @Nullable JSONObject aJSONObj, @Nullable String aKey) {
    // has is true even when the stored value is JSON null; the next method filters that out.
    return ((null != aJSONObj) && (null != aKey)) ? aJSONObj.has(aKey) : false;
  }

  @AssertNonNullIfTrue({
    "#0",
    "#1"
  })
  static boolean hasObjKeyAndDefinedValue(@Nullable JSONObject aJSONObj, @Nullable String aKey) {
    // Example: {"k":null} makes has true but isNull true, so this returns false.
    return hasObjKeyAndPerhapsNullValue(aJSONObj, aKey) && !aJSONObj.isNull(aKey);
  }

  /**
   * @return the string value, or null if the object, key or value is missing
   */
  @Nullable
  public static String getOptJSONString(@Nullable JSONObject aJSONObj, @Nullable String aKey) {
    if (hasObjKeyAndPerhapsNullValue(aJSONObj, aKey)) {
      try {
        // Checked first so an explicit JSON null gives null instead of a string form.
        if (!aJSONObj.isNull(aKey)) {
          return aJSONObj.getString(aKey);
        }
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONString(): " + e.getMessage());
      }
    }
    return null;
  }

  public static JSONObject getCleanedJSONObj(
      @Nullable JSONObject aJSONobj, @Nullable String aKey, JSONObject aDefault) {
    if (hasObjKeyAndDefinedValue(aJSONobj, aKey)) {
      try {
        aDefault = aJSONobj.getJSONObject(aKey);
      } catch (Exception e) {
        LOG.error("Error getCleanedJSONObj(): " + e.getMessage());
      }
    }
    return aDefault;
  }

  /**
   * @return true if anything was added
   */
  public static boolean putAll(JSONArray toUpdate, @Nullable Collection<String> toAdd) {
    // A null or empty collection leaves the array unchanged and returns false; otherwise the
    // elements are appended in iteration order, duplicates included.
    if (!CollectionUtils.isNullOrEmpty(toAdd)) {
      for (String curr : toAdd) {
        toUpdate.put(curr);
      }
      return true;
    }
    return false;
  }

  @AssertNonNullIfFalse("#0")
  public static boolean isNullOrEmpty(@Nullable JSONArray toCheck) {
    // Both null and an empty array count as empty.
    return (null == toCheck) || (0 == toCheck.length());
  }

  /**
   * Same as putAll, but it accepts values of any type.
   */
  public static boolean putAllO(JSONArray toUpdate, @Nullable Collection<?> toAdd) {
    if (!CollectionUtils.isNullOrEmpty(toAdd)) {
      for (Object curr : toAdd) {
        toUpdate.put(curr);
      }
      return true;
    }
    return false;
  }

  public static PropertiesLoader getPropsFromCleanedJSONObj(final @Nullable JSONObject fromObj) {

    // The returned loader keeps a reference to fromObj and reads it on each call, so a null object
    // makes every getter return its default or null.
    return new PropertiesLoader() {

      @Override
      public int getInt(String propKey, int defaultValue) {
        return JSONUtil.getCleanedJSONInt(fromObj, propKey, defaultValue);
      }

      @Override
      public String getString(String propKey, String defaultValue) {
        // Goes through getOptString so that JSON null falls back too: with {"name":null},
        // getString("name", "x") returns "x".
        String val = getOptString(propKey);
        return val != null ? val : defaultValue;
      }

      @Override
      @Nullable
      public String getOptString(String propKey) {
        return JSONUtil.getOptJSONString(fromObj, propKey);
      }

      @Override
      public double getDouble(String propKey, double defaultValue) {
        return JSONUtil.getCleanedJSONDouble(fromObj, propKey, defaultValue);
      }
    };
  }

  /**
   * Compact output without indentation; see getHumanFriendlyJSONTxt for a readable form.
   * 
   * @param toConvert
   * @return
   * @throws JSONException
   */
  static public String getMinimalJSONTxt(JSONObject toConvert) throws JSONException {
    // Indent factor 0 yields compact text without added line breaks.
    return toConvert.toString(0);
  }

  static public String getHumanFriendlyJSONTxt(JSONObject toConvert) throws JSONException {
    return toConvert.toString(HUMANFRIENDLY_INDENT_FACTOR);
  }

  /**
   * Package-private so that tests can instantiate it; every member is static.
   */
  @VisibleForTesting
  JSONUtil() {}

}
