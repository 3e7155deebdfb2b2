package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Live OS location source on its own looper thread: GPS fixes go to the sink as PositionPacket,
 * network fixes as LocationPacket, and a provider switched on or off as onStateChanged. mode is
 * -1 with no context, 1 when ready and 2 when running.
 */
public final class LocationSensor extends ReplayerBase implements LocationListener {
    private static final long MIN_TIME_MS = 1000;

    private final LocationManager locationManager;
    private StatusListener sink = null;
    private Looper looper = null;

    public LocationSensor(ContextWrapper context) {
        locationManager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mode = locationManager == null ? -1 : 1;
    }

    public final boolean isGpsProviderEnabled() {
        return isEnabled(LocationManager.GPS_PROVIDER);
    }

    public final boolean isNetworkProviderEnabled() {
        return isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isEnabled(String provider) {
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public final void setSink(StatusListener sink) {
        this.sink = sink;
    }

    @Override
    public final synchronized boolean startReplay() {
        if (mode != 1) return false;
        Looper target = looper != null ? looper : Looper.getMainLooper();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, target);
            } catch (RuntimeException e) {
                // no such provider, or no permission for it
                Log.w(getClass().getName(), "Cannot listen to " + provider + ": " + e.getMessage());
            }
        }
        mode = 2;
        return true;
    }

    @Override
    public final synchronized void stopReplay() {
        if (mode != 2) return;
        locationManager.removeUpdates(this);
        mode = 1;
    }

    @Override
    public final boolean isReplaying() {
        return mode == 2;
    }

    @Override
    public final boolean hasSamples() {
        return false;
    }

    @Override
    public final void onEnd() {
    }

    @Override
    public final boolean canReplay() {
        return locationManager != null;
    }

    @Override
    public final void run() {
        Looper.prepare();
        setName("LS_Thread");
        looper = Looper.myLooper();
        if (startReplay()) Looper.loop();
    }

    @Override
    public final void onLocationChanged(Location location) {
        PositionPacket packet = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? new PositionPacket() : new LocationPacket();
        packet.setLocation(location.getTime(), location);
        if (sink != null) sink.onPacket(packet);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
        if (sink != null) sink.onStateChanged(true);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        if (sink != null) sink.onStateChanged(false);
    }
}
