package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.net.Uri;

/**
 * Runs the service's cloud requests, each one call of the ConfigAccess from CloudServiceProvider
 * in a BackgroundTask, and hands each reply to the observer: logon to onMessage, uploadLog to
 * onWarning, updateMaps to onPair, generatePdb to onInfo, uploadFeedback to onDebug and
 * updatePdbs to onError. The URLs come in as arguments.
 */
public final class LogUploader {
    private final Context context;
    private StatusListener observer = null;

    public LogUploader(Context context) {
        this.context = context;
    }

    public final void setObserver(StatusListener observer) {
        this.observer = observer;
    }

    /** Reads an unsigned big-endian 32-bit value. */
    public static long readUInt32(byte[] data, int offset) {
        return IntReader.readInt32(data, offset) & 0xFFFFFFFFL;
    }

    /** GETs the logon URL. */
    public final void logon(final String url) {
        run(0, null, url);
    }

    /** Posts a message about an uploaded log to url. */
    public final void uploadLog(String url, String message, String unused) {
        run(1, null, url, message);
    }

    /** Downloads url into the maps folder of dbName, under the URL's file name. */
    public final void updateMaps(String dbName, String url) {
        run(2, dbName, dbName, Uri.parse(url).getLastPathSegment(), url);
    }

    /** Asks url to generate a PDB. */
    public final void generatePdb(String url, String unused1, String unused2) {
        run(3, null, url);
    }

    /** Posts the feedback notes and comment to url. */
    public final void uploadFeedback(String url, String notes, String comment) {
        run(4, null, url, notes, comment);
    }

    /** Downloads url into the PDB folder as name. */
    public final void updatePdbs(String name, String url, String unused) {
        run(5, null, name, url);
    }

    private void run(final int request, final String subject, String... arguments) {
        new BackgroundTask(context) {
            @Override
            protected Object runTask(Object... a) {
                ConfigAccess cloud = CloudServiceProvider.getService();
                switch (request) {
                    case 0: return cloud.readName((String) a[0]);
                    case 1: return cloud.readPair((String) a[0], (String) a[1]);
                    case 2: return cloud.readTriple((String) a[0], (String) a[1], (String) a[2]);
                    case 3: return cloud.readSetting((String) a[0]);
                    case 4: return cloud.writeTriple((String) a[0], (String) a[1], (String) a[2]);
                    default: return cloud.readSettingOr((String) a[0], (String) a[1]);
                }
            }

            @Override
            protected void onPostExecute(Object reply) {
                StatusListener o = observer;
                if (o == null) return;
                String text = (String) reply;
                switch (request) {
                    case 0: o.onMessage(text); break;
                    case 1: o.onWarning(text); break;
                    case 2: o.onPair(subject, text); break;
                    case 3: o.onInfo(text); break;
                    case 4: o.onDebug(text); break;
                    default: o.onError(text);
                }
            }
        }.execute((Object[]) arguments);
    }
}
