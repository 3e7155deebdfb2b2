/*
 * Looks up settings by key as text, double or int; getOptString may return null, while the other
 * getters take a default value.
 */
package quasalix.common.persist;

import checkers.nullness.quals.Nullable;

public interface PropertiesLoader {

  @Nullable
  public String getOptString(String key);

  public String getString(String key, String defaultValue);

  public double getDouble(String key, double defaultValue);

  public int getInt(String key, int defaultValue);

}
