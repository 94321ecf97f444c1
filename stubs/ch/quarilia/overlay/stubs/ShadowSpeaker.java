/*
 * Stands in for the phone's speaker: a shadow of android.media.AudioTrack on top of Robolectric's
 * own. Robolectric accepts no 16-bit samples (write returns 0), so Tones would skip every chime.
 * Here write keeps the clip and returns its length, and play appends it to played, where tests
 * and the start read what was heard.
 */
package ch.quarilia.overlay.stubs;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** One entry per clip played, oldest first; tests clear it, as Robolectric doesn't. */
    public static final List<short[]> played = Collections.synchronizedList(new ArrayList<>());

    private short[] clip = new short[0];

    @Implementation
    protected int write(short[] data, int offset, int size) {
        clip = new short[size];
        System.arraycopy(data, offset, clip, 0, size);
        return size;
    }

    /** The real play would refuse a static track whose data never reached the native side. */
    @Override
    @Implementation
    protected void play() {
        played.add(clip);
    }
}
