/*
 * Runs the periodic background sync end to end under Robolectric against a local FamilyServer,
 * started on a free port with a page size of 2 and a one-hour access lifetime. Each test first
 * configures the FamilyNative plugin through WebApp's bridge calls. It then runs the enqueued
 * WorkManager job with the test driver and reads the outcome string the run leaves under
 * last_result in the plugin's preferences. Configuring has to come first, because runWork looks up
 * the unique work that configuring enqueues. Runs that should show anything also need the activity
 * paused, since a resumed app ends the run as "app in foreground".
 */
package app.myfamily.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Instant;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FamilyServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncWorkerTest {
  private FamilyServer server;
  private WebApp app;
  private SharedPreferences prefs;
  private NotificationManager notifications;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, which configure reads back through server.port().
    // With a page size of 2, the eight rows of the first test come back over several pages.
    // 3_600_000 ms is one hour, so tokens expire only through expireAccessTokens.
    server = new FamilyServer(0, 2, 3_600_000);
    app = new WebApp();
    // These are the preferences that configuring and the worker write; the tests read cursor,
    // access and last_result from them.
    prefs = FamilyNativePlugin.prefs(app.activity);
    notifications = app.activity.getSystemService(NotificationManager.class);
  }

  @After
  public void stop() {
    server.close();
  }

  /**
   * Builds one change in the shape FamilyServer.store takes, with title and body derived from the
   * id and created_at set to now. more is read as key/value pairs that add or overwrite data
   * fields, so row("n1", "m1", "chores", "route", "/chores/7") adds data.route.
   */
  private static JSONObject row(String id, String recipient, String app, Object... more) throws Exception {
    JSONObject data = new JSONObject().put("recipient_member_id", recipient).put("app", app)
        .put("title", "Title " + id).put("body", "Body " + id).put("created_at", Instant.now().toString());
    for (int i = 0; i < more.length; i += 2) data.put((String) more[i], more[i + 1]);
    // Top-level fields can still be overridden by chaining put on the result, as the deleted and
    // events rows do.
    return new JSONObject().put("collection", "notifications").put("id", id).put("data", data);
  }

  /**
   * Starts from FamilyNativePluginTest.session with cursor 0 and the server's real refresh token.
   * It replaces the derived "A-" access token with the one the server issued, then copies every
   * settings key over, so a setting can replace any option.
   */
  private void configure(JSONObject session, JSONObject settings) throws Exception {
    JSONObject options = FamilyNativePluginTest.session("http://127.0.0.1:" + server.port(),
        session.getString("refresh_token"), 0).put("accessToken", session.getString("access_token"));
    for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
      String key = keys.next();
      options.put(key, settings.get(key));
    }
    assertTrue(app.call("FamilyNative", "configureBackgroundSync", options).getBoolean("success"));
  }

  /** Runs the enqueued periodic work once, as WorkManager does when its period and network are met. */
  private String runWork() throws Exception {
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app.activity);
    // Throws if nothing is enqueued, so configure must have succeeded first.
    UUID id = WorkManager.getInstance(app.activity)
        .getWorkInfosForUniqueWork(FamilyNativePlugin.WORK_NAME).get().get(0).getId();
    // Periodic work runs only once both its period and its constraints are met. With WebApp's
    // SynchronousExecutor, the run finishes inside these calls, before last_result is read.
    driver.setPeriodDelayMet(id);
    driver.setAllConstraintsMet(id);
    return prefs.getString("last_result", null);
  }

  /**
   * n2 to n7 are each expected to stay hidden: another recipient, a read_at, a calendar birthday
   * type, deleted, created 25 hours ago, and a different collection. Only n1 and n8 should post.
   */
  @Test
  public void newRowsForTheMemberBecomeNotifications() throws Exception {
    server.store("fam1", new JSONArray()
        .put(row("n1", "m1", "chores", "route", "/chores/7"))
        .put(row("n2", "m2", "chores"))
        .put(row("n3", "m1", "gifts", "read_at", "2026-01-01T00:00:00Z"))
        .put(row("n4", "m1", "calendar", "type", "birthday"))
        .put(row("n5", "m1", "chores").put("deleted", true))
        .put(row("n6", "m1", "chores", "created_at", Instant.now().minusSeconds(25 * 3600).toString()))
        .put(row("n7", "m1", "chores").put("collection", "events"))
        .put(row("n8", "m1", "docs", "route", JSONObject.NULL, "title", JSONObject.NULL)));
    // Quiet hours off keeps the result independent of the clock.
    configure(server.session(), new JSONObject().put("quietHours", false));
    app.controller.pause();

    assertEquals("ok, 2 shown", runWork());
    // store numbered the eight rows 1 to 8, so a cursor of 8 means every page was consumed.
    assertEquals(8, prefs.getLong("cursor", 0));
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(2, posted.size());
    // The posting order is not asserted, so the two notifications are told apart by channel id.
    Notification chores = posted.get(0).getChannelId().equals("chores") ? posted.get(0) : posted.get(1);
    Notification docs = posted.get(0) == chores ? posted.get(1) : posted.get(0);
    assertEquals("Chores", notifications.getNotificationChannel("chores").getName());
    assertEquals("documents", docs.getChannelId());
    assertEquals("Documents", notifications.getNotificationChannel("documents").getName());
    // n8 has a null title, which is expected to fall back to the app name.
    assertEquals("My Family", docs.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(R.drawable.ic_stat_family, chores.getSmallIcon().getResId());
    assertEquals("Title n1", chores.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body n1", chores.extras.getString(Notification.EXTRA_TEXT));
    // The saved intent is what a tap would start; its extras are what FamilyNativePluginTest feeds
    // back as a notificationTap.
    Intent tap = shadowOf(chores.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("/chores/7", tap.getStringExtra(FamilyNativePlugin.EXTRA_ROUTE));
    assertEquals("n1", tap.getStringExtra(FamilyNativePlugin.EXTRA_NID));
    assertEquals("fam1", tap.getStringExtra(FamilyNativePlugin.EXTRA_FAMILY));
    assertEquals("/notifications",
        shadowOf(docs.contentIntent).getSavedIntent().getStringExtra(FamilyNativePlugin.EXTRA_ROUTE));

    // The next run shows only what is new, and never an id already presented.
    server.store("fam1", new JSONArray().put(row("n1", "m1", "chores")).put(row("n9", "m1", "family")));
    // Re-storing n1 gives it cursor 9 and n9 cursor 10, so both come after cursor 8. n1 was
    // already presented, so only n9 shows, for three posts in total.
    assertEquals("ok, 1 shown", runWork());
    assertEquals(3, shadowOf(notifications).getAllNotifications().size());
  }

  @Test
  public void anExpiredTokenIsRotatedOnceThroughRefresh() throws Exception {
    server.store("fam1", new JSONArray().put(row("n1", "m1", "chores")));
    JSONObject session = server.session();
    configure(session, new JSONObject().put("quietHours", false));
    app.controller.pause();
    // Every access expiry becomes 0, so the first sync gets a 401 and the run can only succeed by
    // refreshing.
    server.expireAccessTokens();

    assertEquals("ok, 1 shown", runWork());
    JSONObject state = app.call("FamilyNative", "takeBackgroundState", new JSONObject()).getJSONObject("data");
    String rotated = state.getString("refreshToken");
    // The server removes a refresh token once it is used, so a successful refresh must yield a
    // different one.
    assertTrue(!rotated.equals(session.getString("refresh_token")));
    assertEquals(prefs.getString("access", null), state.getString("accessToken"));

    // A refresh token that the server does not know signs the worker out.
    configure(new JSONObject().put("access_token", "A-X").put("refresh_token", "X"),
        new JSONObject().put("quietHours", false));
    // The server knows neither "A-X" nor "X", so sync and refresh both get a 401. The two
    // consecutive runs are expected to report these two different results.
    assertEquals("could not refresh the session", runWork());
    assertEquals("signed out on the server", runWork());
  }

  @Test
  public void eachGateEndsTheRunBeforeAnyRequest() throws Exception {
    // Points at port 1 rather than the test server, so no gate below depends on a server answer.
    app.call("FamilyNative", "configureBackgroundSync", FamilyNativePluginTest.session("http://127.0.0.1:1", "R", 0));
    // Without the refresh token, the stored configuration is incomplete.
    prefs.edit().remove("refresh").commit();
    assertEquals("not configured", runWork());

    // The activity is still resumed here, yet the phone setting is reported, so that gate is
    // checked before the foreground one.
    configure(server.session(), new JSONObject().put("phone", false));
    assertEquals("phone notifications off", runWork());
    configure(server.session(), new JSONObject().put("quietHours", false));
    assertEquals("app in foreground", runWork());

    app.controller.pause();
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("notifications not allowed", runWork());
    shadowOf(notifications).setNotificationsEnabled(true);

    // The window runs from one hour before the current hour to two hours after it, so now is
    // always inside. At 14:30 it is 13:00 to 16:00; at 23:30 it is 22:00 to 1:00, which wraps past
    // midnight.
    LocalTime now = LocalTime.now();
    configure(server.session(), new JSONObject().put("quietHours", true)
        .put("quietFrom", now.minusHours(1).getHour() + ":00").put("quietTo", now.plusHours(2).getHour() + ":00"));
    assertEquals("quiet hours", runWork());
    // None of the gated runs posted anything.
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
  }
}
