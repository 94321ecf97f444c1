/*
 * Each warning tone plays a 0.9 s clip through the speaker, its own for each kind, and quieter at
 * a lower volume.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.quarilia.overlay.stubs.ShadowSpeaker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays each of the three kinds at volume 1 and then 0.3. Since played is cleared for each kind,
 * indices 0 and 1 always hold that kind's loud and quiet clips. Each loud clip must differ from
 * the previous kind's; for the first kind, last is null and that check passes. peak gives the
 * largest absolute sample; a short is widened to int first, so -32768 yields 32768.
 */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {
    @Test
    public void eachKindPlaysItsClipQuieterAtLowerVolume() {
        short[] last = null;
        for (int kind : new int[] {Tones.EXPIRING, Tones.ALERT, Tones.READY}) {
            ShadowSpeaker.played.clear();
            Tones.play(kind, 1f);
            Tones.play(kind, 0.3f);

            assertEquals(2, ShadowSpeaker.played.size());
            short[] loud = ShadowSpeaker.played.get(0), quiet = ShadowSpeaker.played.get(1);
            assertEquals(39690, loud.length);
            assertTrue(peak(quiet) > 0 && peak(quiet) < peak(loud));
            assertFalse(Arrays.equals(last, loud));
            last = loud;
        }
    }

    private static int peak(short[] clip) {
        int peak = 0;
        for (short s : clip)
            peak = Math.max(peak, Math.abs(s));
        return peak;
    }
}
