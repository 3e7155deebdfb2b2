package com.Quasalix.Indooroopilly;

import android.content.Context;

//abstracts external configuration access.

public interface ConfigAccess
{
  public String  formatSetting(String keyName, String value, String uri);
  public String  readSetting(String keyName);
  public String  readSettingOr(String keyName, String value);
  public String  readTriple(String nameValueUriArray, String keyName, String value);
  public boolean hasSetting(String keyName, String value);
  public String  readPair(String nameUriArray, String label);
  public String  readName(String nameValueArray);
  /**
   * Joins seven fields into one String. The format is left to the implementation.
   */
  public String  buildRecord(String label, String value, String name, String uri,
		                 String password, String firstName, String surname);
  public String  writeTriple(String nameValueUriArray, String name, String uri);
  /**
   * The only member that takes a Context.
   */
  public boolean isConfigured(Context context);
}
