/*
 * Fight history over a saved log: search and power filters, the fight screen's Rename, Delete,
 * Copy resists and Save image; then History's KEEP trim, JSON round trip and older lines.
 */
package ch.quarilia.overlay;

import static ch.quarilia.overlay.CustomizeActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Context that History reads and writes, and runs HistoryActivity. The
 * get(0) reads in these tests expect the log to start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private View root;

    /**
     * Only the fields set here differ from a new Summary's defaults. secs is 40 and title is empty
     * so the list rows have something to show.
     */
    private static Decoder.Summary fight(double t, String name, int tpl) {
        Decoder.Summary s = new Decoder.Summary();
        s.t = t;
        s.secs = 40;
        s.name = name;
        s.title = "";
        s.tpl = tpl;
        return s;
    }

    /** A wolf the user named "pup", a giant (power 5) and a golem (power 6), oldest first. */
    private void open() {
        Decoder.Summary wolf = fight(1000, "Cave Wolf", 301);
        wolf.label = "pup";
        // Appended oldest first. The list then shows them newest first, as the first test checks.
        History.append(app, wolf);
        History.append(app, fight(2000, "Frost Giant", 303));
        Decoder.Summary golem = fight(3000, "Stygian Golem", 304);
        // These rows feed Copy resists: Piercing is typed, Physical covers the untyped physical
        // stats, and Heat is an increase.
        golem.avg.add(row("Piercing", -47.4));
        golem.avg.add(row("Physical", -30));
        golem.avg.add(row("Heat", 3));
        History.append(app, golem);
        // The activity is built only after the appends, so its list loads all three fights.
        root = Robolectric.buildActivity(HistoryActivity.class).setup().get().getWindow().getDecorView();
    }

    private static Decoder.StatRow row(String stat, double change) {
        Decoder.StatRow r = new Decoder.StatRow();
        r.stat = stat;
        r.change = change;
        return r;
    }

    private void click(String button) {
        // Clicks the first TextView anywhere on the screen whose text matches exactly.
        find(root, TextView.class, button).performClick();
    }

    /** Searches for query and opens the first fight listed. */
    private void openFight(String query) {
        // The search filters at once, so item 0 is already the first match when it is clicked.
        find(root, EditText.class, null).setText(query);
        find(root, ListView.class, null).performItemClick(null, 0, 0);
    }

    /** The mob names the list shows, top first. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        ListView list = find(root, ListView.class, null);
        // Reads the adapter, not the drawn rows, so it counts every listed item whether or not it
        // is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((Decoder.Summary) list.getAdapter().getItem(i)).name);
        return out;
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the positive button finish before the
        // file is read.
        ShadowLooper.idleMainLooper();
    }

    private List<String> stored() {
        List<String> out = new ArrayList<>();
        // Reads the file itself in stored order, oldest first, marking any label after a slash.
        for (Decoder.Summary s : History.load(app))
            out.add(s.name + (s.label != null ? "/" + s.label : ""));
        return out;
    }

    @Test
    public void searchesMobOrLabelAndFiltersByPower() {
        open();
        assertEquals(List.of("Stygian Golem", "Frost Giant", "Cave Wolf"), shown());
        EditText search = find(root, EditText.class, null);
        // Search ignores case, and in the next step it also matches the user's label "pup".
        search.setText("GOLEM");
        assertEquals(List.of("Stygian Golem"), shown());
        search.setText("pup");
        assertEquals(List.of("Cave Wolf"), shown());
        search.setText("");
        // Power 5+ keeps the giant (303, power 5) and the golem (304, power 6) and drops the wolf.
        click("Power 5+");
        assertEquals(List.of("Stygian Golem", "Frost Giant"), shown());
        click("Bosses (6)");
        assertEquals(List.of("Stygian Golem"), shown());
        // The count line changes with the filter: one fight is left.
        assertNotNull(find(root, TextView.class, "1 fight"));
    }

    @Test
    public void renameAndDeleteKeepFightsAppendedMeanwhile() {
        open();
        openFight("giant");
        // Appended after the screen loaded its copy. Rename has to keep it, so the screen cannot
        // simply write back what it loaded.
        History.append(app, fight(4000, "Bog Troll", 302));
        click("Rename");
        ((EditText) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" big one ");
        confirm();
        assertEquals(List.of("Cave Wolf/pup", "Frost Giant/big one", "Stygian Golem", "Bog Troll"), stored());

        History.append(app, fight(5000, "Cave Wolf", 301));
        click("Delete");
        confirm();
        // Delete removes only the giant; the wolf appended at 5000 survives.
        assertEquals(List.of("Cave Wolf/pup", "Stygian Golem", "Bog Troll", "Cave Wolf"), stored());
        // back on the list, which holds what the screen loaded, less the deleted fight
        find(root, EditText.class, null).setText("");
        // This Cave Wolf is the one labelled pup at 1000. Bog Troll and the later wolf were never
        // in the screen's list.
        assertEquals(List.of("Stygian Golem", "Cave Wolf"), shown());
    }

    @Test
    public void copiesResistsAndSavesTheImage() {
        open();
        openFight("golem");
        click("Copy resists");
        // The copied line starts with a tag and version, then the mob name; -47.4 is rounded to
        // 47.
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // the typed row wins over Physical, which stands in for the other two; an increase gives 0
        assertEquals("The Codex resists v1 | Stygian Golem | Piercing 47 | Slashing 30 | Crushing 30"
                        + " | Heat 0 | Cold 0 | Magic 0 | Defence 0 | Evasion 0",
                clip.getPrimaryClip().getItemAt(0).getText().toString());
        // the first picture MediaStore hands out is .../1, whose bytes land in png
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Shadows.shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);
        click("Save image");
        assertEquals("Saved to Pictures/Codex Overlay", ShadowToast.getTextOfLatestToast());
        // Bytes 1 to 3 of a PNG file's signature spell "PNG" in ASCII, so this checks that an
        // image was written.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void loadSkipsBadLinesAndTrimsToTheNewestKeep() throws Exception {
        StringBuilder log = new StringBuilder("not a fight\n");
        // KEEP + 2 fights with t = 0 to KEEP + 1, after a line that is not JSON.
        for (int i = 0; i < History.KEEP + 2; i++)
            log.append(History.toJson(fight(i, "Cave Wolf", 301))).append('\n');
        Files.write(History.file(app).toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        List<Decoder.Summary> kept = History.load(app);
        assertEquals(History.KEEP, kept.size());
        // Only the two oldest, t = 0 and 1, are dropped, so the first kept fight has t = 2.
        assertEquals(2, kept.get(0).t, 0);
        // The file is rewritten as well, without the bad line or the dropped fights.
        assertEquals(History.KEEP, Files.readAllLines(History.file(app).toPath()).size());
    }

    @Test
    public void everyFieldSurvivesTheFile() throws Exception {
        // Every field gets a value other than its default, so any field the file loses shows up as
        // a difference.
        Decoder.Summary s = fight(1, "Frost Giant", 303);
        s.fightSecs = 55;
        s.who = "Ann";
        s.label = "big one";
        s.died = true;
        s.healed = 700;
        s.melee = 30; s.skillHits = 9; s.killingBlow = 800; s.overkill = 90;
        s.peakDps = 600;
        s.aggro.add(new Object[]{"Ann", 12, 5000L, true});
        Decoder.SkillLine k = new Decoder.SkillLine();
        k.name = "Fire Bolt";
        k.casts = 4; k.hits = 3; k.landed = 2; k.crits = 1; k.damage = 4000;
        s.skills.add(k);
        Decoder.StatRow r = row("Heat", -5.5);
        r.conf = "low";
        r.base = 30.0;
        r.applied = 2; r.uptime = .5; r.maxed = .25; r.peak = -7;
        r.sources.add(new Object[]{"Elemental Curse", 4, -5.5, .5});
        s.avg.add(r);
        s.heals.add(new Object[]{"Bob", 700L, 2});
        s.absorbed.add(new Object[]{"Stone Skin", 300L});
        History.append(app, s);
        Decoder.Summary back = History.load(app).get(0);
        // each field (a list by its size), then the lists' entries through their JSON
        for (Field f : Decoder.Summary.class.getDeclaredFields())
            assertEquals(f.getName(), f.get(s) instanceof List ? ((List<?>) f.get(s)).size() : f.get(s),
                    f.get(back) instanceof List ? ((List<?>) f.get(back)).size() : f.get(back));
        // List entries are arrays and objects without value equality, so their JSON text is
        // compared instead.
        assertEquals(History.toJson(s).toString(), History.toJson(back).toString());
    }

    @Test
    public void anOlderLineLoadsWithTheDefaults() throws Exception {
        String line = "{'t':1,'secs':20,'name':'Bog Troll','title':'','level':3,'died':true,'mine':100,"
                + "'all':100,'crit':0,'peak':5,'skills':[],'avg':[],'heals':[['Bob',40,1],['Cy',10,2]]}";
        // The single quotes are swapped for double ones to give valid JSON. The line has no melee,
        // killingBlow, overkill, label, who or healed.
        Files.write(History.file(app).toPath(), line.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Decoder.Summary s = History.load(app).get(0);
        // A missing melee count loads as -1, the same as killingBlow and overkill below.
        assertEquals(-1, s.melee);
        assertEquals(-1, s.killingBlow);
        assertEquals(-1, s.overkill);
        // With no fightSecs in the line, whole() comes to 20, the line's secs.
        assertEquals(20, s.whole(), 0);
        assertNull(s.label);
        // The heals list, 40 from Bob and 10 from Cy, is what healed comes to, 50.
        assertNull(s.who);
        // healed is rebuilt from the heals
        assertEquals(50, s.healed);
    }
}
