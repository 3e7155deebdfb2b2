package quasalix.mapp.internal.ui.view.webview;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers for the web views that show the map pages.
 */
public final class QuasalixUIWebViewUtil {

    private static final Object[] NO_PARAMS = new Object[0];

    /**
     * Parses the JSON array of arguments that a page passes with a call. Each element is kept as
     * org.json gives it (Integer, Double, String, Boolean, JSONObject, JSONArray or JSONObject.NULL).
     *
     * @param aSerializedArgs the arguments as a JSON array, e.g. [1,"a"]
     * @return the arguments in order; no arguments when the text is null or not a JSON array
     */
    public static Object[] extractJSONParams(String aSerializedArgs) {
        if (aSerializedArgs == null) {
            return NO_PARAMS;
        }
        try {
            final JSONArray array = new JSONArray(aSerializedArgs);
            final Object[] params = new Object[array.length()];
            for (int i = 0; i < params.length; i++) {
                params[i] = array.get(i);
            }
            return params;
        } catch (JSONException e) {
            return NO_PARAMS;
        }
    }

    private QuasalixUIWebViewUtil() {
    }
}
