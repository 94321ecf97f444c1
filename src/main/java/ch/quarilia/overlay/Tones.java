/*
 * Plays one of three short chimes. The samples for each kind and volume step are synthesised on
 * first use and then cached. play quantises the volume, fetches or builds the samples with make,
 * and plays them on a new static AudioTrack. It first releases the previous track, so a new tone
 * cuts off the last one. The method is synchronized because every call shares the cache and the
 * playing track.
 */
package ch.quarilia.overlay;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * Warning tones: 0 = expiring, 1 = alert, 2 = ready.
 * Synthesised once per volume step and cached.
 */
final class Tones {

  static final int EXPIRING = 0;
  static final int ALERT = 1;
  static final int READY = 2;

  private static final int RATE = 44100;
  private static final Map<Integer, short[]> cache = new HashMap<>();
  private static AudioTrack playing;

  static synchronized void play(int kind, float volume) {
    // The volume is clamped to 0..1 and rounded to tenths, giving 11 steps per kind. For example,
    // 0.47 gives step 5 and cache key kind*100+5.
    int step = Math.round(Math.max(0f, Math.min(1f, volume)) * 10);
    short[] sound = cache.get(kind * 100 + step);
    // make receives step/10, not the raw volume, so the cached samples always match their key.
    if (sound == null) cache.put(kind * 100 + step, sound = make(kind, step / 10f));
    try {
      if (playing != null) playing.release();
      playing = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build())
          .setAudioFormat(new AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(RATE)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build())
          .setBufferSizeInBytes(sound.length * 2)
          .setTransferMode(AudioTrack.MODE_STATIC)
          .build();
      // In static mode the whole clip is written into the buffer (two bytes per 16-bit sample)
      // before play starts.
      playing.write(sound, 0, sound.length);
      playing.play();
    } catch (Exception e) {
      // no audio output: skip the tone
    }
  }

  private static short[] make(int kind, float volume) {
    // each note: {onset seconds, fundamental Hz}
    double[][] notes = kind == EXPIRING
        ? new double[][] {{0.00, 1046.5}, {0.14, 784.0}}
        : kind == ALERT
            ? new double[][] {{0.00, 659.3}, {0.16, 523.3}, {0.32, 659.3}}
            : new double[][] {{0.00, 784.0}, {0.10, 1174.7}};
    // Every tone lasts 0.9 s, which is 39690 samples at 44100 Hz. Each note starts at its onset
    // index and rings until the end.
    double seconds = 0.9;
    double[] mix = new double[(int) (RATE * seconds)];
    for (double[] note : notes) {
      for (int i = (int) (note[0] * RATE); i < mix.length; i++) {
        double t = (i - note[0] * RATE) / RATE;
        // The envelope rises linearly over 4 ms and then decays exponentially. At t = 0.002 s it
        // is 0.5 × e^-0.013 ≈ 0.49.
        double envelope = Math.min(1, t / 0.004) * Math.exp(-t * 6.5);
        // A slightly sharp second harmonic at 0.35 strength decays faster than the fundamental, so
        // the attack is brighter than the tail.
        double tone = Math.sin(2 * Math.PI * note[1] * t)
            + 0.35 * Math.sin(2 * Math.PI * note[1] * 2.01 * t) * Math.exp(-t * 9);
        mix[i] += envelope * tone * 9000 * volume;
      }
    }
    short[] sound = new short[mix.length];
    for (int i = 0; i < sound.length; i++) {
      // Overlapping notes can sum past the 16-bit range, so values are clamped to ±32000 before
      // the cast to short to keep them from wrapping.
      sound[i] = (short) Math.max(-32000, Math.min(32000, mix[i]));
    }
    return sound;
  }
}
