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

    /** Posts the e-mail and password of the URL's user part ("https://email:password@host/...") to the URL without it. */
    public final void logon(final String url) {
        Uri uri = Uri.parse(url);
        String[] user = String.valueOf(uri.getUserInfo()).split(":", 2);
        String host = uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        run(0, null, uri.buildUpon().encodedAuthority(host).build().toString(), user[0], user.length > 1 ? user[1] : "");
    }

    /** Uploads file to url with the signed form fields given as a query string: key, acl, policy, signature, AWSAccessKeyId. */
    public final void uploadLog(String url, String form, String file) {
        Uri f = Uri.parse("?" + form);
        run(1, null, url, f.getQueryParameter("key"), f.getQueryParameter("acl"), f.getQueryParameter("policy"),
                f.getQueryParameter("signature"), f.getQueryParameter("AWSAccessKeyId"), file);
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
                    case 0: return cloud.logonUser((String) a[0], (String) a[1], (String) a[2]);
                    case 1: return cloud.uploadFile((String) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4], (String) a[5], (String) a[6]);
                    case 2: return cloud.downloadMap((String) a[0], (String) a[1], (String) a[2]);
                    case 3: return cloud.generatePdb((String) a[0]);
                    case 4: return cloud.uploadFeedback((String) a[0], (String) a[1], (String) a[2]);
                    default: return cloud.downloadPdb((String) a[0], (String) a[1]);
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
