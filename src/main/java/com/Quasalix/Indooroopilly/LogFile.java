/*
 * Process-wide singleton that forwards messages to the Android log and tracks a close state.
 * getInstance creates the instance lazily with double-checked locking.
 */
package com.Quasalix.Indooroopilly;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class LogFile {

    private static LogFile instance = null;

    /**
     * 0 after construction or a successful close, 2 after a close that threw IOException; 1 is the
     * only state in which closeLog does anything.
     */
    private int state;
    private String fileName = null;

    private LogFile() {
        state = 0;
    }

    public static LogFile getInstance() {
        if (instance == null) {
            synchronized (LogFile.class) {
                if (instance == null) {
                    instance = new LogFile();
                }
            }
        }
        return instance;
    }

    public final void log(String tag, String message) {
        Log.i(tag, message);
    }

    public final void logDebug(String message) {
        Log.d(getClass().getName(), message);
    }

    public final int closeLog() {
        if (state == 1) {
            try {
                synchronized (LogFile.class) {
                    FileWriter f = null;
                    f.close();
                    state = 0;
                }
            } catch (IOException e) {
                Log.e(this.getClass().getName(), "Impossible to close text log file (IOException) : " + e.getMessage());
                state = 2;
            }
        }
        // The returned state lets callers tell a failed close (2) from the other states.
        return state;
    }

    @Override
    public String toString() {
        // fileName is never assigned in this class, so this yields "LogFile null".
        return "LogFile " + fileName;
    }
}
