package com.Quasalix.Indooroopilly;

import com.Quasalix.Indooroopilly.INaoLocationListener;

// The calls a client makes on NaoLocationService once bound; LocationServiceBinder implements them.
interface INaoLocationService {
    void registerClient(INaoLocationListener client, String licenseKey);
    void registerClientWithPdb(INaoLocationListener client, String licenseKey, String pdbPath);
    void unregisterClient(INaoLocationListener client);
    boolean isDeviceCompatible();
    String getSoftwareVersion();
    String getDatabaseVersions();
    double getAccuracy();
    void clearState();
    void reportFix(long timestamp, double lng, double lat, double alt, int position);
    void setDataPath(String folder);
    void setLogLevel(String tag, int level);
    void setConfig(String groupName, String entryName, String value);
    void setConfigExtended(String groupName, String entryName, String value, String creator);
    void setEnabled(boolean enabled);
    void setLogging(boolean enabled, String baseName, String basePath);
    void setSensorFlags(boolean state, boolean steps, boolean mag, boolean step);
    void setDatabase(String filename, String graphName, String fallback);
    void loadData(String folder, String version, String filenames);
    void initialize(String assetFilename, String basePath, String data);
    void startTracking();
    void stopTracking();
    void shutdown();
    void close();
    void clearClient(String id);
}
