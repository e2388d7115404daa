/*
 * Launches MainActivity under Robolectric to check that the saved theme sets the night mode, and
 * that launching registers both plugins, paints the WebView with the canvas colour and leaves
 * WorkManager initialised.
 */
package app.myfamily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The theme is written to CapacitorStorage under myfamily.theme before launch. The default night
   * mode is static, so it is read after setup.
   */
  private static int nightModeFor(String saved) {
    RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        .edit().putString("myfamily.theme", saved).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    return AppCompatDelegate.getDefaultNightMode();
  }

  @Test
  public void savedThemeSetsNightMode() {
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, nightModeFor("dark"));
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, nightModeFor("light"));
    // An unrecognised value such as "sepia" is expected to follow the system.
    assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, nightModeFor("sepia"));
  }

  @Test
  public void launchRegistersPluginsAndPaintsCanvas() {
    // Android creates the manifest's providers at process start; Robolectric leaves it to the test.
    Robolectric.buildContentProvider(InitializationProvider.class).create();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getBridge().getPlugin("FamilyNative"));
    assertNotNull(activity.getBridge().getPlugin("FamilyGoogle"));
    assertEquals(activity.getColor(R.color.canvas),
        Shadows.shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
    // WorkManager.getInstance throws when WorkManager was never initialised, so this passes only
    // because the provider above was created.
    assertNotNull(WorkManager.getInstance(activity));
  }
}
