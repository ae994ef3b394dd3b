/*
 * Serves the duplex method channel by driving audio objects kept on the shared AudioDuplexHandler.
 * "start" first releases whatever a previous session left, builds an AudioRecord and a streaming
 * AudioTrack at 16 kHz mono 16-bit PCM, and attaches to the recorder's session whichever of echo
 * cancelling, noise suppression and gain control the device offers. It then starts a reader thread
 * that copies each microphone read and posts it to the handler's main Handler, which passes it to
 * the current event sink. "play" writes bytes to the track only while running is set, and "stop"
 * leaves teardown to releaseAudio.
 */
package handlers;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import app.callkit.AudioDuplexHandler;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

/**
 * Handles vallador/duplex for the duplex handler: start opens the microphone and the speaker track
 * (16 kHz mono 16-bit PCM) and streams microphone chunks to the mic listener, play writes PCM to
 * the track, stop releases everything.
 */
public final class CallDispatcher implements MethodChannel.MethodCallHandler {
  /**
   * The recorder and the track both use this rate, so the chunks Dart hears and the PCM it plays
   * share one format; at 16-bit mono one second is 32000 bytes.
   */
  static final int SAMPLE_RATE = 16000;

  // Tag passed by the caller: 11 is the duplex handler.
  public final int kind;
  /**
   * Holds the recorder, track, effects, reader thread, running flag, event sink and main Handler,
   * so "play" and "stop" act on what "start" created.
   */
  public final AudioDuplexHandler target;

  public CallDispatcher(int kind, AudioDuplexHandler target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Any method other than these three is answered notImplemented.
    switch (call.method) {
      case "start":
        start(result);
        break;
      case "play":
        // Read once into a local, so the null check and the write use the same reference.
        AudioTrack track = target.audioTrack;
        // When audio is not running, no track exists or the argument is not a byte array, nothing
        // is written but the call is still answered with success; "play" after "stop" therefore
        // writes nothing.
        if (target.running && track != null && call.arguments instanceof byte[]) {
          byte[] pcm = (byte[]) call.arguments;
          track.write(pcm, 0, pcm.length);
        }
        result.success(null);
        break;
      case "stop":
        // Answered with success whether or not audio was started, so a second "stop" is harmless.
        target.releaseAudio();
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  private void start(MethodChannel.Result result) {
    // A repeated "start" therefore begins from a released session.
    target.releaseAudio();
    try {
      // This minimum size also becomes the reader's buffer, so the length of each microphone chunk
      // depends on the device.
      int recordBuffer = AudioRecord.getMinBufferSize(
          SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer);
      // Stored before the track is built, so if building the track throws, the releaseAudio in the
      // catch can still reach the recorder.
      target.audioRecord = record;
      target.audioTrack = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setAudioFormat(new AudioFormat.Builder()
              .setSampleRate(SAMPLE_RATE)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .build())
          .setBufferSizeInBytes(AudioTrack.getMinBufferSize(
              SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build();

      // The effects are bound to the recorder's session so that they process the captured audio,
      // not the playback.
      int session = record.getAudioSessionId();
      // isAvailable can be true while create still returns null, hence the null checks. An effect
      // the device lacks is not set here.
      if (AcousticEchoCanceler.isAvailable()) {
        target.echoCanceler = AcousticEchoCanceler.create(session);
        if (target.echoCanceler != null) target.echoCanceler.setEnabled(true);
      }
      if (NoiseSuppressor.isAvailable()) {
        target.noiseSuppressor = NoiseSuppressor.create(session);
        if (target.noiseSuppressor != null) target.noiseSuppressor.setEnabled(true);
      }
      if (AutomaticGainControl.isAvailable()) {
        target.gainControl = AutomaticGainControl.create(session);
        if (target.gainControl != null) target.gainControl.setEnabled(true);
      }

      // Recording and playback start before running is set, and running is set before the thread
      // starts, so the loop's first check sees true.
      record.startRecording();
      target.audioTrack.play();
      target.running = true;
      // The lambda captures the local recorder and buffer size rather than reading them back from
      // the handler.
      target.thread = new Thread(() -> readMicrophone(record, recordBuffer), "vallador-duplex-mic");
      target.thread.start();
      result.success(null);
    } catch (Exception e) {
      // Any failure releases the objects made so far and reports error code "audio" with the
      // exception's message.
      target.releaseAudio();
      result.error("audio", e.getMessage(), null);
    }
  }

  /**
   * Runs on the reader thread until running turns false, blocking in each read.
   */
  private void readMicrophone(AudioRecord record, int bufferSize) {
    byte[] buffer = new byte[bufferSize];
    while (target.running) {
      int read = record.read(buffer, 0, buffer.length);
      // Zero or negative results, which are error codes, are skipped without posting anything.
      if (read <= 0) continue;
      // Copied because the next read reuses the buffer. A 640-byte buffer that returned 320 bytes
      // posts exactly 320.
      byte[] chunk = Arrays.copyOf(buffer, read);
      target.mainHandler.post(() -> {
        // The sink is read when the post runs on the main thread, so once it is null, chunks are
        // dropped while the thread keeps reading.
        EventChannel.EventSink sink = target.eventSink;
        if (sink != null) sink.success(chunk);
      });
    }
  }
}
