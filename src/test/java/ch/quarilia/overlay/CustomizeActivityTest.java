/*
 * Customize as the user drives it: a character's own buff list made by its first edit and
 * forgotten again, the sound choice, the steppers' range, and On top moving the stored position.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {
    private SharedPreferences prefs;
    private View root;

    @Before
    public void characters() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("codex", Context.MODE_PRIVATE);
        prefs.edit().putString("characters", "Ann").putString("buffs", "Steady Aim;Rend").commit();
    }

    private void open() {
        root = Robolectric.buildActivity(CustomizeActivity.class).setup().get()
                .getWindow().getDecorView();
    }

    /** The first view under v of the given type whose text is text (any text when null); also
     * used by HistoryActivityTest. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Clicks the nearest view called button around the label called row, or the first anywhere. */
    private void click(String row, String button) {
        View v = row == null ? root : find(root, TextView.class, row);
        while (find(v, TextView.class, button) == null)
            v = (View) v.getParent();
        find(v, TextView.class, button).performClick();
    }

    @Test
    public void firstEditCopiesTheSharedListAndResetForgetsIt() {
        open();
        find(root, AutoCompleteTextView.class, null).setText("frostbite");
        click(null, "Add");
        assertEquals("Steady Aim;Rend;Frostbite", prefs.getString("buffs.Ann", null));
        assertEquals("Steady Aim;Rend", prefs.getString("buffs", null));

        // the reset button is built with the page, so it shows once the screen is opened again
        open();
        click(null, "Use the All characters list again");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("buffs.Ann"));
        // ✕ is a first edit too: the shared list is copied without the removed entry
        click("Rend", "✕");
        assertEquals("Steady Aim", prefs.getString("buffs.Ann", null));
    }

    @Test
    public void soundChoiceIsStoredPerCharacter() {
        open();
        click("Rend", "Sound");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(OverlayView.SOUND_MODES[2], prefs.getString("snd.Ann.Rend", null));
        assertFalse(prefs.contains("snd.Rend"));
        assertNotNull(find(root, TextView.class, "warning"));
    }

    @Test
    public void steppersStayWithinHalfToTwoAndAHalf() {
        open();
        for (int i = 0; i < 7; i++)
            click("Text size", "−");
        assertEquals(0.5f, prefs.getFloat("scale.buffs", 0), 0);
        assertNotNull(find(root, TextView.class, "50%"));
        for (int i = 0; i < 22; i++)
            click("Text size", "+");
        assertEquals(2.5f, prefs.getFloat("scale.buffs", 0), 0);
        assertNotNull(find(root, TextView.class, "250%"));
    }

    @Test
    public void onTopMovesTheStoredPositionByTheLastHeight() {
        prefs.edit().putString("panel.buffs", "0.2000,0.4000").commit();
        open();
        // each preview records the panel's drawn height, so the one used is set just before
        OverlayView.lastHeight.put("buffs", 0.15f);
        click(null, "On top");
        assertEquals("0.2000,0.5500", prefs.getString("panel.buffs", null));
        assertTrue(prefs.getBoolean("up.buffs", false));
        // already growing up: a second click moves nothing
        click(null, "On top");
        assertEquals("0.2000,0.5500", prefs.getString("panel.buffs", null));
        OverlayView.lastHeight.put("buffs", 0.15f);
        click(null, "Below");
        assertEquals("0.2000,0.4000", prefs.getString("panel.buffs", null));
    }
}
