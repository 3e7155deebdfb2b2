package quasalix.android.mapp.ui.view.webview;

import quasalix.android.logging.QuasalixLogWrapper;
import quasalix.mapp.internal.ui.view.webview.QuasalixUIWebViewUtil;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class QuasalixJSBridge
{
  private static final QuasalixLogWrapper LOG = QuasalixLogWrapper.getLogger(QuasalixJSBridge.class);
  
  // the name of the object injected into the JS
  private static final String JS_INTERFACE_NAME = "jsinterface";
  
  // The instance of the object implementing the IQuasalixJSBridgeDelegate interface. Its methods are
  // invoked by Java from the JS methods in jsinterface (this class).
  private IQuasalixJSBridgeDelegate mDelegate;
  
  private WebView mWebView;
  public QuasalixJSBridge(IQuasalixJSBridgeDelegate aDelegate, WebView aWebView)
  {
    mDelegate = aDelegate;
    mWebView = aWebView;
  }
  
  /**
   * Javascript call to a Java method
   * @param aFunctionName the name of the function to call
   * @param aSerializedArgs the JSONified arguments to the function
   */
  @JavascriptInterface
  public void jsFunctionCall(String aFunctionName, String aSerializedArgs)
  {
    // Without a delegate the JS call is dropped silently and its arguments are never parsed.
    if(mDelegate != null)
    {
      mDelegate.jsFunctionCalled(aFunctionName, QuasalixUIWebViewUtil.extractJSONParams(aSerializedArgs));
    }
  }
  
  /**
   * Java call a javascript method
   * @param aFunctionCall e.g. functionName()
   */
  public void makeJSCall(String aFunctionCall)
  {
    if(mWebView != null)
    {
      try
      {
        // A javascript: URL runs nothing while JavaScript is disabled, so the call is logged and
        // skipped instead.
        if(mWebView.getSettings().getJavaScriptEnabled())
        {
          // aFunctionCall is appended verbatim and must be a complete JS expression, e.g.
          // "doThing(1)" loads as "javascript:doThing(1)".
          mWebView.loadUrl("javascript:" + aFunctionCall);
        }
        else
        {
          LOG.e("Error: cannot make JS call on webview with javascript disabled");
        }
      }
      catch(Exception e)
      {
        // Failures are only logged at debug level; the caller is never told the call failed.
        LOG.d("Error making JS call: " + e.getMessage());
      }
    }
  }
  
  public static String getJSInterfaceName()
  {
    return JS_INTERFACE_NAME;
  }
}
