package com.vallador.mobile;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.callkit.CallkitPlugin;
import app.callkit.IncomingCallNotifier;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notifications.ChannelHolder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and plays the Dart side through the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before
  public void resetSharedState() {
    // Robolectric keeps one class loader for the whole run, so the app's statics outlive a test.
    IncomingCallNotifier.incomingCalls.clear();
    IncomingCallNotifier.INSTANCE.getTimeouts().clear();
    IncomingCallNotifier.pendingCalls.clear();
    IncomingCallNotifier.INSTANCE.setRingtone(null);
    CallkitPlugin.instance = null;
    ChannelHolder.instance = null;
    app = RuntimeEnvironment.getApplication();
  }

  protected MainActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class));
    activity = controller.setup().get();
    return activity;
  }

  protected MainActivity launch() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  protected DartExecutor dart() {
    return activity.getFlutterEngine().getDartExecutor();
  }

  /** Dart calls a method and the main thread runs what it posted; the reply must have come. */
  protected DartExecutor.Reply call(String channel, String method, Object arguments) {
    DartExecutor.Reply reply = dart().invokeMethod(channel, method, arguments);
    idle();
    if (!reply.answered) throw new AssertionError(channel + " " + method + " gave no answer");
    return reply;
  }

  /** What native code sent to Dart on channel, as "method arguments". */
  protected List<String> sent(String channel) {
    idle();
    List<String> out = new ArrayList<>();
    for (MethodCall c : dart().invoked(channel)) out.add(c.method + " " + c.arguments);
    return out;
  }

  protected static void idle() {
    ShadowLooper.shadowMainLooper().idle();
  }

  protected NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  /** A push as Firebase hands it to the app's messaging service. */
  protected void push(String... keyValues) {
    Map<String, String> data = new java.util.LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
    Robolectric.setupService(ValladorMessagingService.class).onMessageReceived(new RemoteMessage(data));
    idle();
  }

  protected static Map<String, Object> map(Object... keyValues) {
    Map<String, Object> m = new java.util.LinkedHashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
    return m;
  }
}
