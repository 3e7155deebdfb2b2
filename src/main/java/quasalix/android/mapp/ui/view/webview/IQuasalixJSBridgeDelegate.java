package quasalix.android.mapp.ui.view.webview;

/**
 * Receives the calls that a page makes through the QuasalixJSBridge.
 */
public interface IQuasalixJSBridgeDelegate
{
  /**
   * @param aFunctionName the name of the function the page called
   * @param aParams the call's arguments, as QuasalixUIWebViewUtil.extractJSONParams parses them
   */
  public void jsFunctionCalled(String aFunctionName, Object[] aParams);
}
