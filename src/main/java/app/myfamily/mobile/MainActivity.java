/*
 * Starts the Capacitor bridge. Before the activity is created, it reads the theme choice the web
 * app saved through Capacitor Preferences and sets the AppCompat night mode. It then registers the
 * two native plugins, creates the bridge and gives the web view the canvas colour as its
 * background.
 */
package app.myfamily.mobile;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the web app and registers the app's native plugins.
 */
public class MainActivity extends BridgeActivity {
  /** The key the saved theme choice is stored under. */
  private static final String THEME_KEY = "myfamily.theme";

  /** Capacitor Preferences' storage file: one SharedPreferences file per group. */
  private static final String PREFERENCES_GROUP = "CapacitorStorage";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Apply the saved theme before super.onCreate() so the activity starts in it.
    applyStoredTheme();

    // Plugins are registered before super.onCreate so the bridge it creates includes them.
    registerPlugin(FamilyNativePlugin.class);
    registerPlugin(GoogleSignInPlugin.class);
    super.onCreate(savedInstanceState);
    // Give the web view the canvas colour as its background.
    try {
      // The bridge or its web view may be absent, and failures here are ignored so that launch
      // continues.
      WebView web = getBridge() != null ? getBridge().getWebView() : null;
      if (web != null) web.setBackgroundColor(ContextCompat.getColor(this, R.color.canvas));
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Apply the saved "light"/"dark" choice, or follow the device when none is saved.
   */
  private void applyStoredTheme() {
    String saved = null;
    try {
      saved = getSharedPreferences(PREFERENCES_GROUP, MODE_PRIVATE).getString(THEME_KEY, null);
    } catch (RuntimeException ignored) {
      // Unreadable preferences: just follow the device.
    }

    // A missing key, unreadable preferences or any value other than "dark" or "light" leaves the
    // device setting in control.
    int mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    if ("dark".equals(saved)) mode = AppCompatDelegate.MODE_NIGHT_YES;
    else if ("light".equals(saved)) mode = AppCompatDelegate.MODE_NIGHT_NO;

    AppCompatDelegate.setDefaultNightMode(mode);
  }
}
