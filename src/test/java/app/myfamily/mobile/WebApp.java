package app.myfamily.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The launched app, talked to as the web app does: messages posted to Capacitor's androidBridge
 * interface, answers read back from the window.Capacitor.fromNative(...) scripts it evaluates.
 */
final class WebApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final ShadowWebView web;
  private final List<JSONObject> answers = new ArrayList<>();
  private String seen;
  private int callbacks;

  WebApp(Intent launch) {
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = shadowOf(activity.getBridge().getWebView());
  }

  WebApp() {
    this(new Intent(Intent.ACTION_MAIN));
  }

  /** Sends a plugin call and returns Capacitor's answer: {success, data} or {success, error}. */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = send(plugin, method, options);
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      List<JSONObject> got = answers(id);
      if (!got.isEmpty()) return got.get(0);
    }
    throw new AssertionError("no answer to " + plugin + "." + method);
  }

  /** Registers an event listener as the web app does and returns its callback id. */
  String listen(String plugin, String event) throws Exception {
    return send(plugin, "addListener", new JSONObject().put("eventName", event));
  }

  /** The answers given so far under a callback id, after the main thread has run what it had. */
  List<JSONObject> answers(String id) throws Exception {
    CountDownLatch plugins = new CountDownLatch(1);
    activity.getBridge().execute(plugins::countDown);
    plugins.await(10, TimeUnit.SECONDS);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      if (js != seen && js.startsWith("window.Capacitor.fromNative(")) {
        answers.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
      }
      seen = js;
    }
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject answer : new ArrayList<>(answers)) {
      if (id.equals(answer.optString("callbackId"))) {
        out.add(answer);
        answers.remove(answer);
      }
    }
    return out;
  }

  private String send(String plugin, String method, JSONObject options) throws Exception {
    String id = "cb" + ++callbacks;
    MessageHandler bridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    return id;
  }
}
