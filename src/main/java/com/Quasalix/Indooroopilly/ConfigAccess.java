package com.Quasalix.Indooroopilly;

import android.content.Context;

// The cloud requests that CloudServiceProvider's client runs for LogUploader.

public interface ConfigAccess
{
  public String  logonUser(String url, String email, String password);
  public String  generatePdb(String url);
  public String  downloadPdb(String name, String url);
  public String  downloadMap(String dbName, String fileName, String url);
  public boolean zipFolder(String srcFolder, String pdbName);
  public String  notifyUploadFile(String url, String message);
  public String  getText(String url);
  /**
   * Uploads the file at filePath with the signed form fields of an S3-style post.
   */
  public String  uploadFile(String url, String key, String acl, String policy,
		                 String signature, String awsAccessKeyId, String filePath);
  public String  uploadFeedback(String url, String notes, String comment);
  /**
   * True for a connected active network that is not roaming.
   */
  public boolean isNetworkAvailable(Context context);
}
