/*
 * Runs the subclass's runTask on the AsyncTask worker thread. The pre-execute and post-execute
 * hooks do nothing, and any exception is printed and yields a null result.
 */
package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BackgroundTask extends AsyncTask {

    protected BackgroundTask(Context context) { }

    protected abstract Object runTask(Object... arguments);

    @Override
    protected void onPreExecute() { }

    @Override
    protected Object doInBackground(Object... values) {
        Object result = null;
        try {
            result = runTask(values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object obj) { }
}
