/*
 * Exercises the duplex channel end to end on Robolectric's audio shadows. Before each test the
 * microphone source is replaced with one that sleeps 5 ms per read and fills the buffer with 7s,
 * every track write is recorded in played, and chunks that arrive on the mic event channel go to
 * heard. Tests start audio with a channel call and then poll with await, because microphone chunks
 * come from a background thread and reach the listener only after the main looper runs.
 */
package com.vallador.mobile;

import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;

import app.callkit.AudioDuplexHandler;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class DuplexAudioTest extends AppTest {
  private static final String DUPLEX = "vallador/duplex";
  private static final String MIC = "vallador/duplex/mic";
  /**
   * Both lists are filled by callbacks and read by the test thread, so they have to tolerate
   * concurrent use.
   */
  private final List<byte[]> heard = new CopyOnWriteArrayList<>();
  private final List<byte[]> played = new CopyOnWriteArrayList<>();

  @Before
  public void fakeDevice() {
    // The microphone hears 7s, a few milliseconds at a time; the speaker keeps what it is given.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        try {
          // The sleep paces the reader thread instead of letting it spin; when interrupted, the
          // read returns 0, which the reader skips.
          Thread.sleep(5);
        } catch (InterruptedException e) {
          return 0;
        }
        Arrays.fill(audioData, offset, offset + size, (byte) 7);
        // The full size is returned, so every chunk is as long as the reader's buffer.
        return size;
      }
    });
    ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.add(audioData));
    launch();
    // Listening installs the event sink; without it the posted chunks would be dropped.
    dart().listen(MIC, event -> heard.add((byte[]) event));
  }

  @After
  public void stopAudio() {
    // A failed test must not leave the microphone thread running into the next.
    call(DUPLEX, "stop", null);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 tries of 10 ms, about two seconds, idling each time so posted chunks are
    // delivered, then a final assertion.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void startStreamsTheMicrophoneToTheListener() throws Exception {
    call(DUPLEX, "start", null);
    await(() -> !heard.isEmpty());
    // A first byte of 7 shows that the data came from the replaced microphone source.
    assertEquals(7, heard.get(0)[0]);
  }

  @Test
  public void playWritesToTheTrack() throws Exception {
    call(DUPLEX, "start", null);
    call(DUPLEX, "play", new byte[] {1, 2, 3, 4});
    // No waiting is needed, because "play" writes to the track during the call itself.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, played.get(0));
  }

  @Test
  public void stopReleasesEverythingAndTwiceIsHarmless() throws Exception {
    // Only an echo-cancelling effect is registered, so only the echo canceller is created and the
    // noise suppressor stays null.
    ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
        UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "test"));
    call(DUPLEX, "start", null);
    // The handler listening on the mic stream is the AudioDuplexHandler that the dispatcher fills.
    AudioDuplexHandler duplex = (AudioDuplexHandler) dart().handler(MIC);
    AudioRecord record = duplex.audioRecord;
    AudioTrack track = duplex.audioTrack;
    AudioEffect echoCanceler = duplex.echoCanceler;
    Thread thread = duplex.thread;
    assertTrue(echoCanceler.getEnabled());
    assertNull(duplex.noiseSuppressor);
    assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

    // A null error code means that "stop" succeeded.
    assertNull(call(DUPLEX, "stop", null).errorCode);
    assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    // A released effect throws when it is used.
    assertThrows(IllegalStateException.class, echoCanceler::getEnabled);
    assertFalse(thread.isAlive());
    assertNull(duplex.audioRecord);
    assertNull(duplex.thread);
    assertTrue(call(DUPLEX, "stop", null).answered);
    call(DUPLEX, "play", new byte[] {2});
    // After "stop", "play" writes nothing because audio is no longer running.
    assertTrue(played.isEmpty());
  }

  @Test
  public void cancelStopsDeliveryWhileAudioRuns() throws Exception {
    call(DUPLEX, "start", null);
    await(() -> !heard.isEmpty());
    // Cancelling removes the listener: heard stops growing over 50 ms while the reader thread is
    // alive and "play" still writes, so cancelling stops only delivery.
    dart().cancel(MIC);
    idle();
    int before = heard.size();
    Thread.sleep(50);
    idle();
    assertEquals(before, heard.size());
    assertTrue(((AudioDuplexHandler) dart().handler(MIC)).thread.isAlive());
    call(DUPLEX, "play", new byte[] {3});
    assertEquals(1, played.size());
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // Unknown methods are answered notImplemented.
    assertTrue(call(DUPLEX, "pause", null).notImplemented);
  }
}
