package com.Quasalix.Indooroopilly;

/**
 * A fix from the OS network location provider. It is encoded like a GPS PositionPacket; its own
 * class tells NaoNativeBridge.onPacket to hand it to the engine as OS location data.
 */
public class LocationPacket extends PositionPacket
{
}
