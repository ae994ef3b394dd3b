// Stand-in for Flutter's BinaryMessenger, without a codec: handlers are kept and calls are sent as
// objects, by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** A MethodChannel.MethodCallHandler or EventChannel.StreamHandler; null removes it. */
  void setMessageHandler(String channel, Object handler);

  /** A call from native code to Dart. */
  void send(String channel, MethodCall call);
}
