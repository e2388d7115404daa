/*
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks (its
 * getInstance throws): a controller that accepts the client Capacitor's Bridge sets and does nothing.
 * Active for every Robolectric run of the project through robolectric.properties.
 */
package standin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }
}
