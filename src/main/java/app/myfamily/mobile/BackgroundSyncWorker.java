/*
 * Polls the family sync endpoint from a periodic background job and turns new, unread notification
 * rows for the configured member into Android system notifications. Everything it needs comes from
 * the shared preferences file that FamilyNativePlugin writes: server, family, member, the token
 * pair, the sync cursor, the set of already presented ids and the quiet-hours settings. Each run
 * checks its preconditions, then pages through the sync feed, filtering and showing rows, and
 * saves the cursor and presented set after every page. On a 401 it rotates the session once
 * through refresh, and the rotated pair is left in preferences for the app to collect.
 */
package app.myfamily.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone notifications with the app closed.
 *
 * It polls the sync feed with its own copy of the session, kept in the shared
 * preferences file. The app pushes its tokens with configureBackgroundSync, and
 * picks up a pair rotated by the worker with takeBackgroundState.
 */
public class BackgroundSyncWorker extends Worker {

    /**
     * Compared against the row's parsed created_at: 25 h ago gives 90,000,000 ms > 86,400,000, so
     * the row is skipped.
     */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000; // never notify > 24h old
    /**
     * Caps the requests in one run; the page retried after a token rotation does not count against
     * it.
     */
    private static final int MAX_PAGES = 10;
    /**
     * Upper bound on the stored presented-id set, enforced by trim here and in
     * configureBackgroundSync.
     */
    private static final int MAX_PRESENTED = 300;
    /**
     * ARGB accent passed to setColor on every notification.
     */
    private static final int BRAND_COLOR = 0xFF5B4BFF;

    // Notification types the worker never shows.
    private static final java.util.Set<String> DEVICE_TYPES = new java.util.HashSet<>(java.util.Arrays.asList(
            "event_reminder", "birthday", "chore_turn", "chore_overdue", "gift_birthday"));

    public BackgroundSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns success even when run throws, so an exception never reaches WorkManager; the outcome
     * string and time are recorded for takeBackgroundState to report as lastResult and lastRunAt.
     */
    @Override
    public Result doWork() {
        SharedPreferences prefs = FamilyNativePlugin.prefs(getApplicationContext());
        String outcome;
        try {
            outcome = run(prefs);
        } catch (Exception e) {
            outcome = "error: " + e.getClass().getSimpleName();
        }
        prefs.edit().putLong("last_run_at", System.currentTimeMillis()).putString("last_result", outcome).apply();
        return Result.success();
    }

    /**
     * Each early return names the gate that stopped the run and becomes last_result; no network
     * request is made until all gates pass.
     */
    private String run(SharedPreferences prefs) throws Exception {
        String server = prefs.getString("server", null);
        String family = prefs.getString("family", null);
        String member = prefs.getString("member", null);
        // A missing refresh token means the app never configured a session, even if the ids are
        // present.
        if (server == null || family == null || member == null || prefs.getString("refresh", null) == null) {
            return "not configured";
        }
        if (!prefs.getBoolean("phone", true)) return "phone notifications off";
        // Set by refresh after a 401 or 403; only configureBackgroundSync clears it when the app
        // pushes a new pair.
        if (prefs.getBoolean("auth_failed", false)) return "signed out on the server";
        // The app is authoritative while it is in front: no request at all.
        if (FamilyNativePlugin.appInForeground) return "app in foreground";
        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            return "notifications not allowed";
        }
        // Checked before any request, so the cursor does not advance during quiet hours and rows
        // from that time can still be shown later if younger than MAX_AGE_MS.
        if (inQuietHours(prefs)) return "quiet hours";

        int shown = 0;
        // Allows at most one rotation per run; a second 401 falls through to the status check and
        // ends the run.
        boolean rotated = false;
        for (int page = 0; page < MAX_PAGES; page++) {
            JSONObject body = new JSONObject();
            body.put("family_id", family);
            // The cursor is reread from preferences on every page, so the commit after each page
            // is what moves paging forward.
            body.put("cursor", prefs.getLong("cursor", 0L));
            body.put("changes", new JSONArray());

            Response res = post(server + "/api/sync", body, prefs.getString("access", null));
            // The first 401 refreshes and repeats the same page; without page-- the retry would
            // use up one of the MAX_PAGES slots.
            if (res.status == 401 && !rotated) {
                if (!refresh(prefs, server)) return "could not refresh the session";
                rotated = true;
                page--; // retry this same page with the new session
                continue;
            }
            // A non-JSON body leaves json null, which also ends the run here.
            if (res.status != 200 || res.json == null) return "sync answered " + res.status;

            JSONArray changes = res.json.optJSONArray("changes");
            // Copied into a mutable set, since the set returned by getStringSet must not be
            // modified in place.
            java.util.Set<String> presented = new java.util.HashSet<>(prefs.getStringSet("presented", new java.util.HashSet<>()));
            long now = System.currentTimeMillis();
            for (int i = 0; changes != null && i < changes.length(); i++) {
                JSONObject ch = changes.optJSONObject(i);
                // Only live rows of the notifications collection qualify; tombstones and other
                // collections are skipped.
                if (ch == null || !"notifications".equals(ch.optString("collection")) || ch.optBoolean("deleted")) continue;
                JSONObject data = ch.optJSONObject("data");
                String id = ch.optString("id", "");
                if (data == null || id.isEmpty() || presented.contains(id)) continue;
                // isNull is true both for a JSON null and a missing read_at, so only rows
                // explicitly marked read are dropped.
                if (!member.equals(data.optString("recipient_member_id")) || !data.isNull("read_at")) continue;
                if (DEVICE_TYPES.contains(data.optString("type"))) continue;
                // An unparseable or absent timestamp yields 0, and the created > 0 test then lets
                // the row through instead of treating it as stale.
                long created = parseIso(data.optString("created_at", ""));
                if (created > 0 && now - created > MAX_AGE_MS) continue; // stale history is never re-announced
                show(id, family, data);
                // Marking the id right after showing it keeps a duplicate later in the same page
                // from alerting twice.
                presented.add(id);
                shown++;
            }
            // Falls back to the stored cursor when the response has none; committed synchronously
            // so the next page and any parallel reader see it.
            prefs.edit()
                    .putLong("cursor", res.json.optLong("cursor", prefs.getLong("cursor", 0L)))
                    .putStringSet("presented", trim(presented))
                    .commit();
            // A missing has_more counts as false and ends paging.
            if (!res.json.optBoolean("has_more")) break;
        }
        return "ok, " + shown + " shown";
    }

    /** Rotates the stored session. A 401 or 403 from the server marks the
     *  session as failed, so later runs stop trying. */
    private boolean refresh(SharedPreferences prefs, String server) throws Exception {
        // While the app is in front it owns the session, so the worker refuses to rotate it and
        // the run ends as unable to refresh.
        if (FamilyNativePlugin.appInForeground) return false;
        // The timestamp tells takeBackgroundState a rotation is in flight; the finally block
        // removes it on every exit, including exceptions.
        prefs.edit().putLong("refreshing_at", System.currentTimeMillis()).commit();
        try {
            JSONObject body = new JSONObject();
            body.put("refresh_token", prefs.getString("refresh", ""));
            Response res = post(server + "/api/auth/refresh", body, null);
            if (res.status == 200 && res.json != null
                    && res.json.has("access_token") && res.json.has("refresh_token")) {
                prefs.edit()
                        .putString("access", res.json.getString("access_token"))
                        .putString("refresh", res.json.getString("refresh_token"))
                        .commit();
                return true;
            }
            // Other statuses and network exceptions leave auth_failed unset, so a later run tries
            // again.
            if (res.status == 401 || res.status == 403) {
                prefs.edit().putBoolean("auth_failed", true).commit();
            }
            return false;
        } finally {
            prefs.edit().remove("refreshing_at").commit();
        }
    }

    /**
     * Builds one system notification per server row, keyed by the row id so reposting the same id
     * replaces rather than adds.
     */
    private void show(String id, String family, JSONObject data) {
        Context context = getApplicationContext();
        String app = data.optString("app");
        String channel = channelFor(app);
        ensureChannel(context, channel);

        Intent launch = new Intent(context, MainActivity.class);
        // A unique action keeps the intent of each notification distinct, so
        // every notification opens its own route.
        launch.setAction("app.myfamily.mobile.OPEN_NOTIFICATION." + id);
        // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive the tap through
        // onNewIntent, which reaches emitTap in the plugin.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A row without a route, or with a null one, opens the notifications list.
        launch.putExtra(FamilyNativePlugin.EXTRA_ROUTE, data.isNull("route") ? "/notifications" : data.optString("route"));
        launch.putExtra(FamilyNativePlugin.EXTRA_NID, id);
        launch.putExtra(FamilyNativePlugin.EXTRA_FAMILY, family);
        // The same value serves as PendingIntent request code and notification id; FLAG_IMMUTABLE
        // is required for PendingIntents on recent Android releases.
        int requestCode = numericId(id);
        PendingIntent pending = PendingIntent.getActivity(
                context, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = data.isNull("title") ? "My Family" : data.optString("title");
        String body = data.isNull("body") ? "" : data.optString("body");
        androidx.core.app.NotificationCompat.Builder builder =
                new androidx.core.app.NotificationCompat.Builder(context, channel)
                        .setSmallIcon(R.drawable.ic_stat_family)
                        .setColor(BRAND_COLOR)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setGroup(channel)
                        .setContentIntent(pending);
        try {
            // One id per server notification: the same row never adds a
            // second alert.
            NotificationManagerCompat.from(context).notify(requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Permission could be revoked between the check and the call.
        }
    }

    /**
     * Maps the row's app field to a channel id; "docs" becomes "documents", and null, empty or
     * unknown values go to "family".
     */
    static String channelFor(String app) {
        switch (app == null ? "" : app) {
            case "calendar": return "calendar";
            case "chores": return "chores";
            case "gifts": return "gifts";
            case "docs": return "documents";
            default: return "family";
        }
    }

    /**
     * Channels exist only from Android O; an already existing channel returns early and is never
     * recreated.
     */
    private static void ensureChannel(Context context, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(id) != null) return;
        int nameRes;
        switch (id) {
            case "calendar": nameRes = R.string.channel_calendar; break;
            case "chores": nameRes = R.string.channel_chores; break;
            case "gifts": nameRes = R.string.channel_gifts; break;
            case "documents": nameRes = R.string.channel_documents; break;
            default: nameRes = R.string.channel_family; break;
        }
        // Created with high importance, matching the high priority set on each notification for
        // older releases.
        manager.createNotificationChannel(new NotificationChannel(id, context.getString(nameRes), NotificationManager.IMPORTANCE_HIGH));
    }

    /** Stable, positive 31-bit id: the same notification always maps to the same
     *  system slot (dedup), and PendingIntents with different extras never
     *  overwrite each other. */
    static int numericId(String id) {
        // Starts from a fixed seed and, per character, XORs it in and multiplies; int overflow
        // wraps, so the result depends only on the string.
        int hash = 0x811C9DC5;
        for (int i = 0; i < id.length(); i++) hash = (hash ^ id.charAt(i)) * 0x01000193;
        // The unsigned shift clears the sign bit, giving 0 to 2^31-1; 0 is then mapped to 1 so the
        // id is always positive.
        int positive = hash >>> 1;
        return positive == 0 ? 1 : positive;
    }

    /**
     * Returns the same set unchanged when it holds 300 ids or fewer; otherwise a new set of
     * exactly 300 randomly kept ids.
     */
    static java.util.Set<String> trim(java.util.Set<String> ids) {
        if (ids.size() <= MAX_PRESENTED) return ids;
        java.util.List<String> ordered = new java.util.ArrayList<>(ids);
        java.util.Collections.shuffle(ordered); // any survivor is fine: they are all dedup marks
        return new java.util.HashSet<>(ordered.subList(0, MAX_PRESENTED));
    }

    /**
     * Times are minutes since midnight: 22:00 to 07:00 gives 1320 and 420, and since 1320 > 420
     * the window wraps midnight, so 23:30 (1410) and 06:59 (419) are quiet while 12:00 (720) is
     * not.
     */
    private static boolean inQuietHours(SharedPreferences prefs) {
        if (!prefs.getBoolean("quiet_hours", true)) return false;
        int from = minutes(prefs.getString("quiet_from", "22:00"));
        int to = minutes(prefs.getString("quiet_to", "07:00"));
        // A malformed time or an empty window (from equal to to) disables quiet hours.
        if (from < 0 || to < 0 || from == to) return false;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int current = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        return from > to ? (current >= from || current < to) : (current >= from && current < to);
    }

    /**
     * Converts "H:MM" to minutes, so "7:05" gives 425; a missing part or non-number yields -1.
     */
    private static int minutes(String hhmm) {
        try {
            String[] parts = hhmm.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Tries an offset date-time first, then a plain instant; before Android O, or when both fail,
     * it returns 0, which run treats as unknown age.
     */
    private static long parseIso(String value) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli();
            }
        } catch (Exception ignored) { /* fall through */ }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return java.time.Instant.parse(value).toEpochMilli();
            }
        } catch (Exception ignored) { }
        return 0;
    }

    /**
     * Holds the HTTP status plus the parsed JSON body, which is null when the body is empty or not
     * JSON.
     */
    private static final class Response {
        final int status;
        final JSONObject json;
        Response(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    /**
     * Sends body as JSON with an optional bearer token and reads the whole reply; the connection
     * is disconnected in every case.
     */
    private static Response post(String url, JSONObject body, String bearer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            JSONObject json = null;
            // Statuses of 400 and above carry their body on the error stream, which can be null.
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in != null) {
                    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    byte[] tmp = new byte[8192];
                    int n;
                    while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
                    try {
                        json = new JSONObject(buf.toString("UTF-8"));
                    } catch (Exception ignored) { /* non-JSON error body */ }
                }
            }
            return new Response(status, json);
        } finally {
            conn.disconnect();
        }
    }
}
