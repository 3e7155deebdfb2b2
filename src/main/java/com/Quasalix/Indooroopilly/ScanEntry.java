package com.Quasalix.Indooroopilly;

/***********************************************************
 * Represents a sensed Wifi Access-Point.
 */

public final class ScanEntry
{
	// time at which the AP was sensed
	public long timestamp = 0;

	// signal strength
	public int level      = 0;

	// SSID that identifies the access-point
	public String ssid    = "";

}
// end of class
