// Stand-in for Flutter's DartExecutor and the Dart side behind it (no Dart VM runs here). In memory,
// without a codec: it keeps each channel's native handler by name, lets the Dart side (a test, the
// start example) call a method on a channel and read the reply, or listen on an event channel, and
// keeps, in order, what native code invoked on each channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, Object> handlers = new LinkedHashMap<>();
  private final Map<String, List<MethodCall>> invoked = new LinkedHashMap<>();

  @Override
  public synchronized void setMessageHandler(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public synchronized void send(String channel, MethodCall call) {
    invoked.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
  }

  /** The channels that have a native handler, in the order they were registered. */
  public synchronized Set<String> channels() {
    return new LinkedHashSet<>(handlers.keySet());
  }

  /** The native handler kept for channel, or null. */
  public synchronized Object handler(String channel) {
    return handlers.get(channel);
  }

  /** Dart calls method on channel; the reply fills in when native code answers. */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Object handler = handler(channel);
    Reply reply = new Reply();
    if (handler == null) {
      reply.notImplemented();
    } else {
      ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
    }
    return reply;
  }

  /** Dart listens on an event channel; each event reaches sink. */
  public void listen(String channel, EventChannel.EventSink sink) {
    streamHandler(channel).onListen(null, sink);
  }

  /** Dart cancels its listener on an event channel. */
  public void cancel(String channel) {
    streamHandler(channel).onCancel(null);
  }

  /** What native code invoked on channel, oldest first. */
  public synchronized List<MethodCall> invoked(String channel) {
    return new ArrayList<>(invoked.getOrDefault(channel, new ArrayList<>()));
  }

  private EventChannel.StreamHandler streamHandler(String channel) {
    return (EventChannel.StreamHandler) handler(channel);
  }

  /** A method call's answer as Dart reads it. */
  public static final class Reply implements MethodChannel.Result {
    public volatile boolean answered;
    public volatile boolean notImplemented;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;

    @Override
    public void success(Object result) {
      value = result;
      answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      answered = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      answered = true;
    }
  }
}
