/*
 * Tests the overlay through its own entry points: the Customize preview, the settings helpers,
 * the live overlay's sounds and recording over a toon in CodexVpn.decoder, arranging panels with
 * the Codex button, and the Fight history card. Toons are built by hand like
 * CustomizeActivity.sample(); sounds are read from ShadowSpeaker.played.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import ch.quarilia.overlay.stubs.ShadowSpeaker;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Exercises OverlayView against a hand-built Decoder.Toon. The static helpers (preview, list,
 * listKey, soundMode, summaryImage) are called directly. The live tests show the overlay through
 * the Robolectric window manager and advance the main looper to drive its redraws. A live toon is
 * put into CodexVpn.decoder.toons under the decoder's lock, and tearDown hides any shown overlay
 * and empties that map, so no toon carries into the next test. The "codex" preferences are both
 * the input, for panels and sounds, and the place the assertions read back what the overlay
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Set only by the tests that show a live overlay; JUnit makes a new instance per test, so it
     * stays null elsewhere.
     */
    private OverlayView overlay;

    @Before
    public void setUp() {
        Data.load(context);
        // These are the preferences the overlay reads and also writes to, as the checks on
        // "characters" and "skills.Ann" show.
        prefs = context.getSharedPreferences("codex", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (overlay != null)
            overlay.hide();
        // The map is static shared state that the overlay reads on each redraw, so it is cleared
        // under the same lock the tests use when changing it.
        synchronized (CodexVpn.decoder) {
            CodexVpn.decoder.toons.clear();
        }
    }

    /** Ann (entity 1) fighting entity 2: Steady Aim running, Rend and Frostbite on the target,
     * Sunder used, two hits, a fight and a finished kill. */
    private static Decoder.Toon toon(double now) {
        Decoder.Toon t = new Decoder.Toon();
        t.me = 1;
        t.target = 2;
        // liveOverlayWarnsOnceAndRecords later adds a second toon with a later lastAction to stand
        // for another character's packets.
        t.lastAction = now;
        t.name = "Ann";
        t.seenBuffs.add(210);
        // The buff ends 60 s from now, far outside its last 5 seconds, so a freshly shown overlay
        // plays nothing for it.
        t.buffs.put(210, now + 60);
        t.known.add(106);
        // The skill is known and has been ready since one second ago; the live test expects its id
        // "106" under skills.Ann.
        t.readyAt.put(106, now - 1);
        Decoder.Mine rend = new Decoder.Mine();
        rend.expiry = now + 30;
        // Own debuffs are keyed by Decoder.key(entity, id), so this one sits on entity 2, the
        // target; the live test expects "204" under debuffs.known.Ann.
        t.mine.put(Decoder.key(2, 204), rend);
        Decoder.Hit hit = new Decoder.Hit();
        hit.t = now - 1;
        hit.name = "Fire Bolt";
        hit.icon = 0;
        hit.damage = 1234;
        hit.kind = 1;
        t.hits.add(hit);
        Decoder.Fight fight = new Decoder.Fight();
        fight.ent = 2;
        fight.start = now - 20;
        fight.myLast = now;
        fight.mine = 40000;
        // The open fight is keyed by the target's entity id as a long and started 20 s ago.
        t.fights.put(2L, fight);
        // Feeds the summary panel with the same summary that the history-card test saves.
        t.lastFight = summary(now);
        return t;
    }

    private static Decoder.Summary summary(double now) {
        Decoder.Summary s = new Decoder.Summary();
        // The fight ended a minute before now and lasted 50 s.
        s.t = now - 60;
        s.secs = 50;
        s.name = "Stygian Golem";
        s.title = "";
        s.level = 40;
        s.died = true;
        s.mine = 50000;
        s.all = 80000;
        Decoder.SkillLine k = new Decoder.SkillLine();
        k.name = "Fire Bolt";
        k.damage = 20000;
        s.skills.add(k);
        Decoder.StatRow r = new Decoder.StatRow();
        r.stat = "Piercing";
        r.change = -12;
        r.base = 40.0;
        s.avg.add(r);
        // One aggro row as an untyped Object[]; its 40 and 50000L repeat s.level and s.mine, and
        // the last element is a Boolean.
        s.aggro.add(new Object[]{"Ann", 40, 50000L, true});
        return s;
    }

    @Test
    public void previewDrawsShownPanelsAndLeavesHiddenOut() {
        String[] panels = {"buffs", "target", "ready", "damage", "dps", "summary"};
        // Positions are shares of the bitmap's width and height. For example, the summary at
        // 0.45,0.3 lands at pixel 720,270 of 1600x900, and its probe below at 732,282.
        float[][] at = {{0.01f, 0.02f}, {0.25f, 0.02f}, {0.01f, 0.4f}, {0.02f, 0.8f}, {0.75f, 0.02f},
                {0.45f, 0.3f}};
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < panels.length; i++)
            e.putString("panel." + panels[i], at[i][0] + "," + at[i][1]);
        // Without an entry in ready, the ready panel would have no skill to show. hidden.damage
        // makes damage the one panel whose probe must keep the scene colour.
        e.putString("ready", "Sunder").putBoolean("hidden.damage", true).commit();
        // lastHeight is static and keeps entries from earlier tests; clearing it lets the key set
        // afterwards show exactly which panels this preview drew.
        OverlayView.lastHeight.clear();
        Bitmap b = OverlayView.preview(context, toon(CodexVpn.now()), 1600, 900, "buffs");
        // Taken as the bare scene colour; the test relies on no shown panel reaching this corner.
        int scene = b.getPixel(1599, 899);
        for (int i = 0; i < panels.length; i++) {
            // A pixel a little inside the panel's top left corner, on its box or its text.
            int pixel = b.getPixel(Math.round(at[i][0] * 1600) + 12, Math.round(at[i][1] * 900) + 12);
            // For every panel except damage the probe must differ from the scene colour; for
            // damage it must equal it.
            assertEquals(panels[i], !panels[i].equals("damage"), pixel != scene);
        }
        // Only drawn panels record a height, so the hidden damage panel is missing from the keys.
        assertEquals(Set.of("buffs", "target", "ready", "dps", "summary"), OverlayView.lastHeight.keySet());
    }

    @Test
    public void settingsHelpers() {
        // The empty entry between ";;" and the one after the trailing ";" are dropped by list,
        // leaving two names.
        prefs.edit().putString("buffs", "Steady Aim;;Rend;").putString("snd.Rend", "warn")
                .putString("snd.Ann.Sunder", "warn+beep").commit();
        List<String> buffs = OverlayView.list(prefs, "buffs");
        assertEquals(List.of("Steady Aim", "Rend"), buffs);
        // The list that list returns must be mutable; an immutable one would throw here.
        buffs.add("Sunder");
        // With no stored value, the default string is split the same way.
        assertEquals(List.of("A", "B"), OverlayView.list(prefs, "missing", "A;B"));
        assertEquals("buffs", OverlayView.listKey(prefs, "buffs", null));
        assertEquals("buffs", OverlayView.listKey(prefs, "buffs", "Ann"));
        prefs.edit().putString("buffs.Ann", "Rend").commit();
        // listKey gives the shared key until a per-character key such as buffs.Ann exists. Before
        // that, the answer is the same with or without a name.
        assertEquals("buffs.Ann", OverlayView.listKey(prefs, "buffs", "Ann"));
        // Lookup order: the per-character snd.Ann.Sunder first, then the shared snd.Rend. With
        // neither key, the default here is SOUND_MODES[0] when the last argument is false and
        // SOUND_MODES[1] when it is true.
        assertEquals("warn+beep", OverlayView.soundMode(prefs, "Ann", "Sunder", false));
        assertEquals("warn", OverlayView.soundMode(prefs, "Ann", "Rend", false));
        assertEquals(OverlayView.SOUND_MODES[0], OverlayView.soundMode(prefs, "Ann", "Berserk", false));
        assertEquals(OverlayView.SOUND_MODES[1], OverlayView.soundMode(prefs, null, "Berserk", true));
    }

    @Test
    public void liveOverlayWarnsOnceAndRecords() {
        // Only the running buff has a sound mode, so any clip in this first phase comes from its
        // expiry.
        prefs.edit().putString("snd.Steady Aim", "warn").commit();
        Decoder.Toon t = toon(CodexVpn.now());
        synchronized (CodexVpn.decoder) {
            CodexVpn.decoder.toons.put("127.0.0.1:4000", t);
        }
        // played is static and shared with other tests, so it is emptied just before the overlay
        // can play anything.
        ShadowSpeaker.played.clear();
        overlay = new OverlayView(context);
        overlay.show((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // The first redraws run while the buff has about 60 s left, so nothing may have played.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowSpeaker.played.size());
        // The overlay reads the wall clock, so instead of waiting a minute the buff's end moves
        // into its last 5 seconds; the next eight redraws must warn once.
        synchronized (CodexVpn.decoder) {
            // 4.5 s left keeps the buff inside its warning window for the whole next two seconds,
            // so a repeated warning would show as a second clip.
            t.buffs.put(210, CodexVpn.now() + 4.5);
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, ShadowSpeaker.played.size());
        Tones.play(Tones.EXPIRING, 1f);
        // Playing Tones.EXPIRING by hand at volume 1 and comparing the samples proves that this
        // was the clip and volume the overlay used.
        assertArrayEquals(ShadowSpeaker.played.get(1), ShadowSpeaker.played.get(0));
        assertEquals("Ann", prefs.getString("characters", null));
        assertEquals("106", prefs.getString("skills.Ann", null));
        // By now the overlay has stored what it saw on the toon: the character name, the known
        // skill id and the id of its own debuff on the target, each as a plain string.
        assertEquals("204", prefs.getString("debuffs.known.Ann", null));
        // Armour Break watched with a beep at its end, then the target dies: its end plays nothing.
        prefs.edit().putString("debuffs.watch", "Armour Break").putString("snd.Armour Break", "beep").commit();
        Decoder.Status armourBreak = new Decoder.Status();
        armourBreak.id = 203;
        armourBreak.secs = 30;
        synchronized (CodexVpn.decoder) {
            t.entStatus.put(2L, List.of(armourBreak));
            // A status list with an observation time for entity 2 stands for the target showing
            // Armour Break (id 203, 30 s).
            t.entStatusAt.put(2L, CodexVpn.now());
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        synchronized (CodexVpn.decoder) {
            t.entStatus.remove(2L);
            // Removing the statuses a second later, long before their 30 s end, is the target
            // dying.
            t.entStatusAt.remove(2L);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Two clips are the expiry warning and the hand-played one, so no beep was added for
        // Armour Break.
        assertEquals(2, ShadowSpeaker.played.size());
        // Sunder on a 40 s cooldown, then another character's packets: Ann's timers end silently.
        synchronized (CodexVpn.decoder) {
            // Sunder goes on a 40 s cooldown, which one redraw observes before the other toon
            // arrives.
            t.readyAt.put(106, CodexVpn.now() + 40);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Decoder.Toon other = new Decoder.Toon();
        // A later lastAction than Ann's makes this toon the most recent one.
        other.lastAction = CodexVpn.now() + 1;
        synchronized (CodexVpn.decoder) {
            CodexVpn.decoder.toons.put("127.0.0.1:4001", other);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The count has not moved since the Armour Break check.
        assertEquals(2, ShadowSpeaker.played.size());
    }

    @Test
    public void arrangeDragAndDoneStoreThePosition() {
        // On the 1000x600 layout below, this position is x 100 and y 120.
        prefs.edit().putString("panel.buffs", "0.1000,0.2000").putBoolean("up.buffs", true).commit();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlay = new OverlayView(context);
        overlay.show(wm);
        ShadowLooper.idleMainLooper();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The Codex button is taken to be the last view the window manager holds after show.
        View button = views.get(views.size() - 1);
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicking the button opens a popup, and its first item is chosen to start arranging.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        overlay.layout(0, 0, 1000, 600);
        // Robolectric lays out and draws nothing by itself, so the overlay gets a 1000x600 size
        // and one draw before the touches; that draw is also what records lastHeight.
        overlay.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
        // Growing up, the stored y is the panel's bottom edge: grab just above it, move by 100, 60.
        touch(MotionEvent.ACTION_DOWN, 105, 115);
        touch(MotionEvent.ACTION_MOVE, 155, 145);
        touch(MotionEvent.ACTION_UP, 205, 175);
        // The second click of the button ends arranging and stores the position with four
        // decimals.
        button.performClick();
        assertEquals("0.2000,0.3000", prefs.getString("panel.buffs", null));
        assertTrue(OverlayView.lastHeight.get("buffs") > 0);
        // After arranging ends, the overlay window is back to not taking touches.
        assertNotEquals(0, ((WindowManager.LayoutParams) overlay.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        overlay.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void summaryImageOfSavedSummaryIsNotBlank() {
        // The summary goes through History and back, so the card is drawn from what History.load
        // returns.
        History.append(context, summary(CodexVpn.now()));
        Bitmap b = OverlayView.summaryImage(context, History.load(context).get(0));
        int lit = 0;
        // Every second pixel in each direction is sampled, a quarter of the image.
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (b.getPixel(x, y) != 0xFF1C160F)
                    lit++;
        // The sampled count is compared against 1/400 of the full area. For example, a 400x200
        // card needs more than 200 of its 20000 samples to differ from 0xFF1C160F.
        assertTrue(lit > b.getWidth() * b.getHeight() / 400);
    }
}
