package quasalix.android.mapp.ui.view.webview;

import quasalix.android.logging.QuasalixLogWrapper;
import quasalix.mapp.internal.ui.view.webview.QuasalixUIWebViewUtil;

import android.webkit.WebView;

public class QuasalixJSBridge {

    private static final QuasalixLogWrapper LOG = QuasalixLogWrapper.getLogger(QuasalixJSBridge.class);

    private static final String JS_INTERFACE_NAME = "jsinterface";

    private IQuasalixJSBridgeDelegate mDelegate;

    private WebView mWebView;


    public QuasalixJSBridge(IQuasalixJSBridgeDelegate aDelegate, WebView aWebView) {
        mDelegate = aDelegate;
        mWebView = aWebView;
    }

    public void jsFunctionCall(String aFunctionName, String aArguments) {
        // Without a delegate the call is dropped silently.
        if (mDelegate != null) {
            mDelegate.jsFunctionCalled(aFunctionName, QuasalixUIWebViewUtil.extractJSONParams(aArguments));
        }
    }

    /**
     * Runs the script by loading it as a javascript: URL. A null web view makes this a no-op.
     */
    public void makeJSCall(String aFunctionCall) {
        if (mWebView != null) {
            try {
                // With JavaScript turned off the javascript: URL would not run, so the call is
                // logged and dropped instead.
                if (mWebView.getSettings().getJavaScriptEnabled()) {
                    mWebView.loadUrl("javascript:" + aFunctionCall);
                } else {
                    LOG.e("Error: cannot make JS call on webview with javascript disabled");
                }
            } catch (Exception e) {
                LOG.d("Error making JS call: " + e.getMessage());
            }
        }
    }

    public static String getJSInterfaceName() {
        return JS_INTERFACE_NAME;
    }
}
