/*
 * Callback target for a running sensor: state changes, key/value pairs, text at five levels, and
 * encoded data packets.
 */
package com.Quasalix.Indooroopilly;

public interface StatusListener
{
	public void onStateChanged(boolean running);

    public void onPair(String name, String value);
    public void onMessage(String msg);
	public void onDebug(String msg);
	public void onInfo(String msg);
	public void onWarning(String msg);
	public void onError(String msg);
	public void onPacket(BinaryEncodable packet);
}
