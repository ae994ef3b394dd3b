/*
 * Holds the recorder, player, audio effects and worker thread for one duplex audio session, and
 * sets up two Flutter channels. Calls on "vallador/duplex" go to a CallDispatcher built from 11
 * and this handler. The mic event channel stores the listener's sink in eventSink. releaseAudio
 * tears the session down in order: it stops the thread, then releases the effects, then stops and
 * releases the recorder and the track.
 */
package app.callkit;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import handlers.CallDispatcher;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Handles the duplex audio channel using AudioTrack and AudioRecord. */
public final class AudioDuplexHandler implements EventChannel.StreamHandler {
  public EventChannel.EventSink eventSink;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public Thread thread;
  public AudioRecord audioRecord;
  public AudioTrack audioTrack;
  public AcousticEchoCanceler echoCanceler;
  public NoiseSuppressor noiseSuppressor;
  public AutomaticGainControl gainControl;
  /**
   * Volatile, so a write from one thread, such as releaseAudio clearing it, is seen by other
   * threads without locking.
   */
  public volatile boolean running = false;

  public AudioDuplexHandler(BinaryMessenger messenger) {
    new MethodChannel(messenger, "vallador/duplex").setMethodCallHandler(new CallDispatcher(11, this));
    new EventChannel(messenger, "vallador/duplex/mic").setStreamHandler(this);
  }

  /**
   * Each release step has its own try, so one failing call does not skip the rest. Every field
   * ends null, so a second call finds nothing to do.
   */
  public void releaseAudio() {
    running = false;
    try {
      // Waits at most 300 ms; if the thread is still alive after that, teardown goes ahead anyway.
      if (thread != null) thread.join(300);
    } catch (Exception ignored) {
    }
    thread = null;

    try {
      if (echoCanceler != null) echoCanceler.release();
    } catch (Exception ignored) {
    }
    try {
      if (noiseSuppressor != null) noiseSuppressor.release();
    } catch (Exception ignored) {
    }
    try {
      if (gainControl != null) gainControl.release();
    } catch (Exception ignored) {
    }
    echoCanceler = null;
    noiseSuppressor = null;
    gainControl = null;

    // The recorder and the track are each stopped before they are released.
    try {
      if (audioRecord != null) audioRecord.stop();
    } catch (Exception ignored) {
    }
    try {
      if (audioRecord != null) audioRecord.release();
    } catch (Exception ignored) {
    }
    try {
      if (audioTrack != null) audioTrack.stop();
    } catch (Exception ignored) {
    }
    try {
      if (audioTrack != null) audioTrack.release();
    } catch (Exception ignored) {
    }
    audioRecord = null;
    audioTrack = null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // The sink stays here until Dart cancels the stream; onCancel then clears it.
    eventSink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
  }
}
