/*
 * Tests the bridge between a WebView page and Java in both directions. jsFunctionCall, exposed to
 * the page by name, decodes a JSON parameter array and hands the function name and values to a
 * delegate. makeJSCall loads a javascript: URL into the view. Each test gets a fresh WebView and
 * bridge.
 */
package quasalix.android.mapp.ui.view.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuasalixJSBridgeTest {
    /**
     * Alternates function name and parameter list, so each delegate call adds two entries.
     */
    private final List<Object> calls = new ArrayList<Object>();
    private WebView webView;
    private QuasalixJSBridge bridge;

    @Before
    public void setUp() {
        webView = new WebView(RuntimeEnvironment.getApplication());
        bridge = new QuasalixJSBridge(new IQuasalixJSBridgeDelegate() {
            @Override
            public void jsFunctionCalled(String aFunctionName, Object[] aParams) {
                calls.add(aFunctionName);
                calls.add(Arrays.asList(aParams));
            }
        }, webView);
        // Registers the bridge under the name a page script uses to reach it.
        webView.addJavascriptInterface(bridge, QuasalixJSBridge.getJSInterfaceName());
    }

    @Test
    public void pageCallReachesTheDelegate() throws Exception {
        // Fetches the object the view actually holds under that name, not the local field.
        QuasalixJSBridge injected = (QuasalixJSBridge) shadowOf(webView)
                .getJavascriptInterface(QuasalixJSBridge.getJSInterfaceName());
        // Without the JavascriptInterface annotation, a page on Android 4.2 and later could not
        // call this method.
        assertNotNull(QuasalixJSBridge.class.getMethod("jsFunctionCall", String.class, String.class)
                .getAnnotation(JavascriptInterface.class));
        injected.jsFunctionCall("f", "[1,\"a\"]");
        // Malformed JSON still reaches the delegate, with an empty parameter list; a bridge with a
        // null delegate records nothing and does not throw.
        injected.jsFunctionCall("g", "[1,");
        new QuasalixJSBridge(null, webView).jsFunctionCall("h", "[2]");
        assertEquals(Arrays.<Object>asList("f", Arrays.<Object>asList(1, "a"), "g", Arrays.asList()), calls);
    }

    @Test
    public void javaCallsThePageOnlyWithJavaScriptOn() {
        // With JavaScript off nothing is loaded, and the bridge logs under its own tag instead.
        webView.getSettings().setJavaScriptEnabled(false);
        bridge.makeJSCall("f(1)");
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowLog.getLogsForTag("QuasalixJSBridge").isEmpty());
        webView.getSettings().setJavaScriptEnabled(true);
        bridge.makeJSCall("f(1)");
        // Once enabled, the script is loaded with the javascript: prefix.
        assertEquals("javascript:f(1)", shadowOf(webView).getLastLoadedUrl());
    }
}
