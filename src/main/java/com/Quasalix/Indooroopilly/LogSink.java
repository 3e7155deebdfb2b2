package com.Quasalix.Indooroopilly;

import android.location.Location;

/**
 * Target for log lines at five levels and key/value pairs, plus locations, the sensors' status,
 * the scan mode and the engine's events.
 */
public interface LogSink
{   
	public void setLocation(Location location);
	public void setSensorStatus(int wifiStatus, int gpsStatus, int motionStatus, int logStatus);
	public void setMode(int  mode);
	public void stop();
	public void displayHeadingCalibration();
	public void setLocationUnavailable();
	
	public void logMessage(String message);
	public void logDebug(String message);
	public void logInfo(String message);
	public void logWarning(String message);
	public void logError(String message);
	
	public void logKeyValue(String key, String value);
}
