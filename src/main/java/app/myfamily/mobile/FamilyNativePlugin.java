/*
 * Capacitor bridge between the web app and Android: it reports window insets and notification taps
 * to the page, applies theme colors and manages the background sync job. The app pushes its
 * server, ids, token pair, cursor and settings with configureBackgroundSync, which writes the
 * shared preferences file and schedules BackgroundSyncWorker every 15 minutes. The worker may
 * rotate the tokens and record presented ids; takeBackgroundState hands those back so the two
 * sides keep one session. appInForeground, set from lifecycle callbacks, is the shared flag that
 * keeps the worker idle while the app is visible.
 */
package app.myfamily.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "FamilyNative")
public class FamilyNativePlugin extends Plugin {

    /**
     * Also read by BackgroundSyncWorker through prefs; the key names inside must match on both
     * sides.
     */
    static final String PREFS = "family_background_sync";
    static final String WORK_NAME = "family-background-sync";
    /**
     * Extra keys written by BackgroundSyncWorker.show and read back in emitTap.
     */
    static final String EXTRA_NID = "mf_nid";
    static final String EXTRA_ROUTE = "mf_route";
    static final String EXTRA_FAMILY = "mf_family";

    /** True while the app is resumed; the background worker stays idle then. */
    static volatile boolean appInForeground = false;

    /**
     * Written on the UI thread by the insets listener and read by insets calls from the bridge
     * thread, hence volatile.
     */
    private volatile JSObject lastInsets;

    /**
     * Always opens the file through the application context, so worker and plugin share one
     * preferences instance.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void load() {
        // Covers a cold start: the launch intent may carry a notification tap, which is emitted
        // right away.
        appInForeground = true;
        emitTap(getActivity() != null ? getActivity().getIntent() : null);
        watchInsets();
    }

    /** Reports the system bar and cutout insets to the page, in CSS pixels,
     *  every time they are applied to the WebView. */
    private void watchInsets() {
        android.webkit.WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) return;
        // Converts physical pixels to CSS pixels: a 72 px status bar at density 3 is reported as
        // top 24.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            float density = view.getResources().getDisplayMetrics().density;
            if (density <= 0) density = 1f;
            JSObject out = new JSObject();
            out.put("top", Math.round(bars.top / density));
            out.put("bottom", Math.round(bars.bottom / density));
            out.put("left", Math.round(bars.left / density));
            out.put("right", Math.round(bars.right / density));
            lastInsets = out;
            notifyListeners("insets", out);
            // Passing the insets on keeps the view's default inset handling.
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
        // Posted so the request runs once the WebView is attached, which triggers the first
        // listener call.
        webView.post(() -> ViewCompat.requestApplyInsets(webView));
    }

    @PluginMethod
    public void insets(PluginCall call) {
        // Falls back to computing insets when the listener has not fired yet.
        JSObject current = lastInsets;
        if (current == null) {
            current = new JSObject();
            android.webkit.WebView webView = bridge != null ? bridge.getWebView() : null;
            WindowInsetsCompat windowInsets = webView != null ? ViewCompat.getRootWindowInsets(webView) : null;
            if (windowInsets != null) {
                androidx.core.graphics.Insets bars = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                float density = webView.getResources().getDisplayMetrics().density;
                if (density <= 0) density = 1f;
                int[] origin = new int[2];
                webView.getLocationInWindow(origin);
                // Only report the bars when the WebView actually starts under them.
                boolean edgeToEdge = origin[1] < bars.top;
                current.put("top", edgeToEdge ? Math.round(bars.top / density) : 0);
                current.put("bottom", edgeToEdge ? Math.round(bars.bottom / density) : 0);
                current.put("left", 0);
                current.put("right", 0);
            }
        }
        call.resolve(current);
    }

    /** Applies the theme chosen inside the app to the window background, the
     *  WebView background and the navigation bar. */
    @PluginMethod
    public void setAppearance(PluginCall call) {
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        String background = call.getString("background");
        String navigation = call.getString("navigation");
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        // Window and view changes must run on the UI thread; the call resolves there after the
        // attempt, even when a color fails to parse.
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                if (background != null) {
                    int color = Color.parseColor(background);
                    window.setBackgroundDrawable(new ColorDrawable(color));
                    android.webkit.WebView webView = bridge != null ? bridge.getWebView() : null;
                    if (webView != null) webView.setBackgroundColor(color);
                }
                if (navigation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    window.setNavigationBarColor(Color.parseColor(navigation));
                    // A dark theme asks for light navigation bar icons.
                    WindowCompat.getInsetsController(window, window.getDecorView())
                            .setAppearanceLightNavigationBars(!dark);
                }
            } catch (RuntimeException e) {
                // Cosmetic: a bad value must never break the app
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnResume() {
        appInForeground = true;
    }

    /**
     * Also the point where the worker's refresh is allowed to rotate tokens again.
     */
    @Override
    protected void handleOnPause() {
        // Once the app is no longer visible the worker may alert.
        appInForeground = false;
    }

    @Override
    protected void handleOnDestroy() {
        appInForeground = false;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        emitTap(intent);
    }

    /** A notification tap arrives as an Intent; it is forwarded to the WebView
     *  whether the app was cold, warm or already open. */
    private void emitTap(Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra(EXTRA_ROUTE);
        if (route == null) return;
        JSObject data = new JSObject();
        data.put("route", route);
        data.put("nid", intent.getStringExtra(EXTRA_NID));
        data.put("familyId", intent.getStringExtra(EXTRA_FAMILY));
        // Removing the route makes a second pass over the same intent return early, and the true
        // flag keeps the event until a listener consumes it.
        intent.removeExtra(EXTRA_ROUTE); // consumed once
        notifyListeners("notificationTap", data, true);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Context context = getContext();
        Intent intent;
        // Per-app notification settings exist from Android O; older releases open the app details
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // Needed because the settings screen is started from a context that may not be an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Cannot open the notification settings", e);
        }
    }

    @PluginMethod
    public void configureBackgroundSync(PluginCall call) {
        String serverUrl = call.getString("serverUrl");
        String familyId = call.getString("familyId");
        String memberId = call.getString("memberId");
        String accessToken = call.getString("accessToken");
        String refreshToken = call.getString("refreshToken");
        // All five values are required; nothing is written when one is missing.
        if (serverUrl == null || familyId == null || memberId == null
                || accessToken == null || refreshToken == null) {
            call.reject("serverUrl, familyId, memberId, accessToken and refreshToken are required");
            return;
        }
        SharedPreferences prefs = prefs(getContext());
        String currentRefresh = prefs.getString("refresh", null);
        String lastPushedRefresh = prefs.getString("app_refresh", null);
        // If the worker rotated the token since the app last pushed it and the
        // app pushes that same old token again, the newer pair is kept.
        SharedPreferences.Editor sessionEdit = prefs.edit();
        // Example: the app pushed R1, then the worker rotated to R2, so refresh is R2 and
        // app_refresh R1; pushing R1 again keeps R2, while pushing R2 or a new R3 overwrites.
        boolean workerAhead = currentRefresh != null
                && lastPushedRefresh != null
                && !currentRefresh.equals(lastPushedRefresh);
        if (workerAhead && refreshToken.equals(lastPushedRefresh)) {
            // Keep the fresher pair the worker stored
        } else {
            // app_refresh records what the app last pushed, so takeBackgroundState can tell a
            // worker-rotated pair apart; pushing a pair also clears auth_failed.
            sessionEdit.putString("access", accessToken)
                    .putString("refresh", refreshToken)
                    .putString("app_refresh", refreshToken)
                    .putBoolean("auth_failed", false);
        }
        // A new account starts from the app's cursor; the same account only
        // moves it forward.
        boolean sameAccount = serverUrl.equals(prefs.getString("server", null))
                && familyId.equals(prefs.getString("family", null))
                && memberId.equals(prefs.getString("member", null));
        // With the same account a stored cursor of 500 stays 500 when 400 is claimed and becomes
        // 600 when 600 is claimed; a new account takes the claim as is and drops the old presented
        // set. Read through optLong: the bridge hands small numbers over as Integer, which getLong
        // would replace by its default.
        long claimed = call.getData().optLong("cursor", 0L);
        if (!sameAccount) {
            sessionEdit.putLong("cursor", claimed).remove("presented");
        } else if (claimed > prefs.getLong("cursor", 0L)) {
            sessionEdit.putLong("cursor", claimed);
        }
        sessionEdit.putString("server", serverUrl)
                .putString("family", familyId)
                .putString("member", memberId);
        sessionEdit.putBoolean("phone", call.getBoolean("phone", true))
                .putBoolean("quiet_hours", call.getBoolean("quietHours", true))
                .putString("quiet_from", call.getString("quietFrom", "22:00"))
                .putString("quiet_to", call.getString("quietTo", "07:00"));
        // Merge, do not replace: the worker may have notified between the points
        // where the app collected its presented list and this call. Only valid
        // for the same account: ids of another scope must not block anything.
        JSArray claimedIds = call.getArray("presented");
        if (claimedIds != null && sameAccount) {
            java.util.Set<String> presented = new java.util.HashSet<>(
                    prefs.getStringSet("presented", new java.util.HashSet<>()));
            try {
                for (int i = 0; i < claimedIds.length(); i++) {
                    presented.add(claimedIds.getString(i));
                }
            } catch (Exception ignored) { /* malformed list: keep local marks */ }
            // Trimmed to the same 300-id cap the worker applies.
            sessionEdit.putStringSet("presented", BackgroundSyncWorker.trim(presented));
        }
        // One editor commits tokens, cursor, ids and settings together, so the worker never reads
        // a half-updated account.
        sessionEdit.commit();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                BackgroundSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing schedule in place, so calling this on every app start does not
        // reset the 15-minute period.
        WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);
        call.resolve();
    }

    @PluginMethod
    public void disableBackgroundSync(PluginCall call) {
        WorkManager.getInstance(getContext()).cancelUniqueWork(WORK_NAME);
        // Clearing removes the cursor, presented set, auth_failed and last run data as well, so a
        // later configure starts as a new account.
        prefs(getContext()).edit().clear().commit(); // the stored tokens go too
        call.resolve();
    }

    /** What the app needs before it can spend its session again. */
    @PluginMethod
    public void takeBackgroundState(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        JSObject data = new JSObject();
        String refresh = prefs.getString("refresh", null);
        String pushed = prefs.getString("app_refresh", null);
        // Only returns a session that was rotated by the worker; otherwise the
        // app already holds the current tokens.
        if (refresh != null && pushed != null && !refresh.equals(pushed)) {
            data.put("accessToken", prefs.getString("access", null));
            data.put("refreshToken", refresh);
        }
        long refreshingAt = prefs.getLong("refreshing_at", 0);
        // A marker set 10 s ago reports true; one older than 40 s is treated as stale and reports
        // false.
        data.put("refreshing", refreshingAt > 0
                && System.currentTimeMillis() - refreshingAt < 40_000);
        JSArray presented = new JSArray();
        for (String id : prefs.getStringSet("presented", new java.util.HashSet<>())) {
            presented.put(id);
        }
        data.put("presented", presented);
        data.put("lastRunAt", prefs.getLong("last_run_at", 0));
        data.put("lastResult", prefs.getString("last_result", ""));
        call.resolve(data);
    }
}
