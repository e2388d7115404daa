/*
 * Exercises the FamilyNative plugin through WebApp, sending bridge messages as the web page would
 * and reading back the answers and events. It covers window insets, appearance colours,
 * notification taps, the app's settings screen, and configuring, disabling and reading background
 * sync. Sync state is checked directly in the plugin's SharedPreferences and in WorkManager's
 * unique work. The session helper builds the configure options and is shared with
 * BackgroundSyncWorkerTest.
 */
package app.myfamily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FamilyNativePluginTest {
  private WebApp app;
  private SharedPreferences prefs;

  @Before
  public void launch() {
    app = new WebApp();
    prefs = FamilyNativePlugin.prefs(app.activity);
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    return app.call("FamilyNative", method, options);
  }

  /**
   * The access token is derived from the refresh token, so refresh "R1" gives access "A-R1".
   * familyId and memberId are fixed, and presented ids become a JSON array.
   */
  static JSONObject session(String server, String refresh, long cursor, String... presented) throws Exception {
    return new JSONObject().put("serverUrl", server).put("familyId", "fam1").put("memberId", "m1")
        .put("accessToken", "A-" + refresh).put("refreshToken", refresh).put("cursor", cursor)
        .put("presented", new JSONArray(Arrays.asList(presented)));
  }

  private List<WorkInfo> work() throws Exception {
    return WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork(FamilyNativePlugin.WORK_NAME).get();
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsAreReportedInCssPixels() throws Exception {
    String listener = app.listen("FamilyNative", "insets");
    WebView web = app.activity.getBridge().getWebView();
    // Insets.of takes left, top, right and bottom pixels; dividing by 3 gives 2, 24, 3 and 16.
    web.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(6, 72, 9, 48)).build().toWindowInsets());
    // The comparison is of strings, so the key order must match as well as the values.
    String expected = new JSONObject().put("top", 24).put("bottom", 16).put("left", 2).put("right", 3).toString();
    assertEquals(expected, app.answers(listener).get(0).getJSONObject("data").toString());
    // A later insets call is expected to return the same values the event carried.
    assertEquals(expected, call("insets", new JSONObject()).getJSONObject("data").toString());
  }

  @Test
  public void setAppearanceColoursWindowAndBars() throws Exception {
    JSONObject answer = call("setAppearance",
        new JSONObject().put("dark", true).put("background", "#102030").put("navigation", "#405060"));
    assertTrue(answer.getBoolean("success"));
    Window window = app.activity.getWindow();
    // "#102030" parses to the opaque ARGB value 0xFF102030.
    assertEquals(0xFF102030, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    assertEquals(0xFF102030, shadowOf(app.activity.getBridge().getWebView()).getBackgroundColor());
    assertEquals(0xFF405060, window.getNavigationBarColor());
    // dark true means the navigation bar does not use light appearance; dark false turns it back
    // on.
    assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());

    call("setAppearance", new JSONObject().put("dark", false).put("navigation", "#FFFFFF"));
    assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
    // An unparsable colour is still expected to answer success.
    assertTrue(call("setAppearance", new JSONObject().put("background", "no colour")).getBoolean("success"));
  }

  @Test
  public void notificationTapIsEmittedOncePerIntent() throws Exception {
    Intent tap = new Intent(app.activity, MainActivity.class).putExtra(FamilyNativePlugin.EXTRA_ROUTE, "/chores")
        .putExtra(FamilyNativePlugin.EXTRA_NID, "n1").putExtra(FamilyNativePlugin.EXTRA_FAMILY, "fam1");
    // Cold start: the tap intent launches the activity, and the listener is added only afterwards,
    // yet exactly one event is expected.
    WebApp cold = new WebApp(new Intent(tap));
    String coldListener = cold.listen("FamilyNative", "notificationTap");
    List<JSONObject> events = cold.answers(coldListener);
    assertEquals(1, events.size());
    JSONObject data = events.get(0).getJSONObject("data");
    assertEquals("/chores", data.getString("route"));
    assertEquals("n1", data.getString("nid"));
    assertEquals("fam1", data.getString("familyId"));

    String listener = app.listen("FamilyNative", "notificationTap");
    Intent open = new Intent(tap).putExtra(FamilyNativePlugin.EXTRA_NID, "n2");
    // The same intent delivered twice must produce only one event.
    app.controller.newIntent(open);
    app.controller.newIntent(open);
    events = app.answers(listener);
    assertEquals(1, events.size());
    assertEquals("n2", events.get(0).getJSONObject("data").getString("nid"));
  }

  @Test
  public void openNotificationSettingsStartsTheAppsScreen() throws Exception {
    assertTrue(call("openNotificationSettings", new JSONObject()).getBoolean("success"));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("app.myfamily.mobile", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void configureWritesPreferencesAndEnqueuesWorkOnce() throws Exception {
    assertTrue(call("configureBackgroundSync", session("http://127.0.0.1:1", "R1", 500, "a")).getBoolean("success"));
    assertEquals("R1", prefs.getString("refresh", null));
    assertEquals(500, prefs.getLong("cursor", 0));
    // No quiet hours were passed, so "22:00" is the stored default.
    assertEquals("22:00", prefs.getString("quiet_from", null));
    List<WorkInfo> work = work();
    assertEquals(1, work.size());
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());

    call("configureBackgroundSync", session("http://127.0.0.1:1", "R1", 500));
    // A second configure keeps the same work id instead of replacing the work.
    assertEquals(work.get(0).getId(), work().get(0).getId());
  }

  @Test
  public void configureMergesByTheAccountRules() throws Exception {
    String server = "http://127.0.0.1:1";
    call("configureBackgroundSync", session(server, "R1", 500));
    // The worker rotates to R2 and presents "a"; the app pushing its older R1 again keeps R2.
    prefs.edit().putString("access", "A-R2").putString("refresh", "R2")
        .putStringSet("presented", new HashSet<>(Arrays.asList("a"))).commit();
    // The app pushes the older R1 with cursor 400 and "b". The worker's R2 pair is kept, the
    // higher cursor 500 stays, and the presented ids become the union {a, b}.
    call("configureBackgroundSync", session(server, "R1", 400, "b"));
    assertEquals("R2", prefs.getString("refresh", null));
    assertEquals("A-R2", prefs.getString("access", null));
    assertEquals(500, prefs.getLong("cursor", 0));
    assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("presented", null));

    // A refresh token the prefs have not seen replaces the pair, and the higher cursor 600 is
    // taken.
    call("configureBackgroundSync", session(server, "R3", 600));
    assertEquals("R3", prefs.getString("refresh", null));
    assertEquals(600, prefs.getLong("cursor", 0));

    // Another account takes the claimed cursor and drops the presented ids.
    call("configureBackgroundSync", session("http://127.0.0.1:2", "R3", 100, "c"));
    // A different server URL counts as another account, so the lower cursor 100 is taken. Even the
    // pushed "c" is not stored.
    assertEquals(100, prefs.getLong("cursor", 0));
    assertFalse(prefs.contains("presented"));
  }

  @Test
  public void configureWithAMissingValueRejectsAndWritesNothing() throws Exception {
    // Without refreshToken the call must fail, leaving the preferences empty and nothing enqueued.
    JSONObject options = session("http://127.0.0.1:1", "R1", 1);
    options.remove("refreshToken");
    assertFalse(call("configureBackgroundSync", options).getBoolean("success"));
    assertTrue(prefs.getAll().isEmpty());
    assertTrue(work().isEmpty());
  }

  @Test
  public void disableCancelsWorkAndClearsPreferences() throws Exception {
    call("configureBackgroundSync", session("http://127.0.0.1:1", "R1", 5));
    assertTrue(call("disableBackgroundSync", new JSONObject()).getBoolean("success"));
    assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test
  public void takeBackgroundStateReturnsOnlyWorkerRotatedPairs() throws Exception {
    call("configureBackgroundSync", session("http://127.0.0.1:1", "R1", 5));
    // Both calls push R1, so the stored pair is the app's own. The second call only adds "x".
    call("configureBackgroundSync", session("http://127.0.0.1:1", "R1", 5, "x"));
    // A refresh started 10 seconds ago still counts as refreshing; 41 seconds ago no longer does,
    // so the cutoff lies between the two.
    prefs.edit().putLong("refreshing_at", System.currentTimeMillis() - 10_000)
        .putLong("last_run_at", 42).putString("last_result", "ok, 1 shown").commit();
    JSONObject state = call("takeBackgroundState", new JSONObject()).getJSONObject("data");
    assertFalse(state.has("refreshToken"));
    assertTrue(state.getBoolean("refreshing"));
    assertEquals("[\"x\"]", state.getJSONArray("presented").toString());
    assertEquals(42, state.getLong("lastRunAt"));
    assertEquals("ok, 1 shown", state.getString("lastResult"));

    prefs.edit().putString("access", "A-R2").putString("refresh", "R2")
        .putLong("refreshing_at", System.currentTimeMillis() - 41_000).commit();
    state = call("takeBackgroundState", new JSONObject()).getJSONObject("data");
    // R2 differs from what the app pushed, so it counts as worker-rotated and is handed back.
    assertEquals("R2", state.getString("refreshToken"));
    assertEquals("A-R2", state.getString("accessToken"));
    assertFalse(state.getBoolean("refreshing"));
  }
}
