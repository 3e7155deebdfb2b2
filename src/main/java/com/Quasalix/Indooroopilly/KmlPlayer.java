package com.Quasalix.Indooroopilly;

import android.location.Location;
import android.util.Log;

/**
 * Plays the points of a KML file to a LogSink, as if they were fixes: one setLocation a second,
 * in file order, then start() of the sink once the file is played (the location ends there).
 */
final class KmlPlayer {
    static final long INTERVAL_MS = 1000;

    private LogSink sink = null;
    private String kmlPath = null;
    private Thread thread = null;
    private volatile boolean running = false;

    public final void setOutputListener(LogSink sink) {
        this.sink = sink;
    }

    public final void setKmlPath(String kmlPath) {
        this.kmlPath = kmlPath;
    }

    public final synchronized void start() {
        if (thread != null) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "KmlPlayer");
        thread.start();
    }

    public final synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void play() {
        KmlHandler handler = new KmlHandler();
        if (!handler.parseFile(kmlPath)) {
            Log.e(getClass().getName(), "Cannot play KML file " + kmlPath);
        }
        for (Object point : handler.locations) {
            if (!running) return;
            Location location = (Location) point;
            location.setTime(System.currentTimeMillis());
            if (sink != null) sink.setLocation(location);
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (running && sink != null) sink.setLocationUnavailable();
    }
}
