/*
 * Data over the shipped game data asset: names, tiles, mob power and stat shifts, with the
 * fallbacks for ids the file doesn't hold.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Before
    public void load() {
        Data.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void namesAndTilesFallBackForUnknownIds() {
        assertEquals("Fire Bolt", Data.skill(101));
        assertEquals("Skill 999", Data.skill(999));
        assertEquals("Frostbite", Data.status(202));
        assertEquals("Effect 999", Data.status(999));
        assertEquals("Stygian Golem", Data.mob(304));
        assertEquals("Mob 999", Data.mob(999));
        assertEquals("Unknown mob", Data.mob(0));
        assertEquals(1, Data.statusTile(202));
        assertEquals(-1, Data.skillTile(999));
        assertEquals(Integer.valueOf(202), Data.skillStatus.get(102));
        assertEquals(Integer.valueOf(101), Data.skillByName.get("fire bolt"));
        assertEquals(Double.valueOf(45), Data.baseOf(304, "Slashing"));
        assertNull(Data.baseOf(301, "Slashing"));
        assertEquals("high", Data.confidence(304, "Piercing"));
    }

    @Test
    public void powerByTemplateThenByName() {
        Decoder.Summary s = new Decoder.Summary();
        s.tpl = 303;
        s.name = "Whatever";
        assertEquals(5, Data.powerOf(s));
        // an unknown template falls back to the mob's name, in any case
        s.tpl = 999;
        s.name = "stygian GOLEM";
        assertEquals(6, Data.powerOf(s));
        s.name = "Nobody";
        assertEquals(0, Data.powerOf(s));
    }

    @Test
    public void shiftsScaleWithLevelAbilityAndMod() {
        Decoder.Status st = new Decoder.Status();
        st.id = 204;
        st.level = 1;
        st.ability = 100;
        st.mod = 4;
        // level 1 of Rend: ceil(8 + 2 * (1 + 1 + 2)) = 16, lowering each of its three stats
        assertEquals(3, Data.shifts(st).size());
        assertArrayEquals(new double[]{2, -16}, Data.shifts(st).get(2), 0);
        assertEquals("Crushing", Data.shiftStat(204, 2));
        // a level past the table uses its last row
        st.level = 9;
        assertArrayEquals(new double[]{0, -22}, Data.shifts(st).get(0), 0);
        st.id = 202;
        assertTrue(Data.shifts(st).isEmpty());
    }
}
