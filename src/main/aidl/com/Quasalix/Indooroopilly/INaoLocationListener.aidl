package com.Quasalix.Indooroopilly;

import android.location.Location;

// What NaoLocationService reports to each registered client.
interface INaoLocationListener {
    void onLocationChanged(in Location location);
    void onLocationUnavailable();
    void onStatusChanged(int statusCode);
    void onStateChanged(int statusCode);
    void onRawDataReceived(in byte[] data);
    void onRegionUpdated(int regionId, int beaconId, int txLevel, int txLevelMax);
    void onMessage(String message);
    void onPairReceived(String key, String value);
    void onInfo(String message);
    void onWarningMessage(String message);
    void onErrorMessage(String message);
    void onDebugMessage(String message);
    void onDisplayHeadingCalibration();
    void onGpsOff();
    void onLocOsOff();
}
