package com.Quasalix.Indooroopilly;

import android.location.Location;

/**
 * Target for log lines at five levels and key/value pairs, plus window, mode and run control.
 */
public interface LogSink
{   
	public void setLocation(Location location);
	public void setWindow(int x, int y, int cx, int cy);
	public void setMode(int  mode);
	public void pause();
	public void resume();
	public void start();
	
	public void logMessage(String message);
	public void logDebug(String message);
	public void logInfo(String message);
	public void logWarning(String message);
	public void logError(String message);
	
	public void logKeyValue(String key, String value);
}
