/*
 * Stand-in for the device's WebView provider package, which Robolectric lacks: Capacitor's Bridge
 * asks for its version before it loads the app. Active for every Robolectric run of the project
 * through src/test/resources/robolectric.properties.
 */
package standin;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.android.webview";
    info.versionName = "130.0.6723.58";
    return info;
  }
}
