/*
 * Decoder over the recorded demo capture and over small hand-built payloads: the demo fight's
 * summary figures, worked out by hand from stubs/demo.tsv, and the fight, framing and overcast
 * rules.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * The demo capture's times are checked as T0 plus an offset in seconds; the hand-built
     * messages use small times such as 0 or 100 instead.
     */
    private static final double T0 = 1754000000.0;
    /**
     * d.toons is keyed by the client's address and port. send() puts this endpoint on the source
     * side for ops below 0x10 and on the destination side for the rest, so both directions reach
     * the same Toon.
     */
    private static final String CLIENT = "10.215.173.1:40000";
    /**
     * Entity ids for the hand-built messages; MOB + 1 serves as a second mob.
     */
    private static final int ME = 1, OTHER = 2, MOB = 9;

    @Before
    public void load() {
        // Reloaded before each test, so names such as "Fire Bolt" and the stat rows in the
        // summaries resolve.
        Data.load(RuntimeEnvironment.getApplication());
    }

    @Test
    public void demoCaptureGivesToonStateAndOneSummary() throws Exception {
        Decoder d = new Decoder();
        // A relative path, so the test has to run from the directory that holds stubs.
        List<String> rows = Files.readAllLines(Paths.get("stubs/demo.tsv"));
        for (String row : rows) {
            // the same columns CodexVpn.demo reads
            String[] c = row.split("\t");
            // Column 6 is hex with colon separators; HexFormat.of() has no delimiter, so the
            // colons are stripped before parsing.
            byte[] b = HexFormat.of().parseHex(c[6].replace(":", ""));
            // The arguments are time, source address and port, destination address and port, then
            // buffer, offset and length.
            d.feed(Double.parseDouble(c[1]), c[2], Integer.parseInt(c[3]), c[4], Integer.parseInt(c[5]), b, 0, b.length);
        }
        // Each row is one feed call, and packets counts feed calls, so the two totals match.
        assertEquals(rows.size(), d.packets);
        Decoder.Toon t = d.toons.get(CLIENT);
        assertEquals(1001, t.me);
        assertEquals("Brannoc", t.name);
        assertEquals(5001, t.target);
        assertEquals(T0 + 24.5, t.lastAction, 1e-3);
        // The Toon keeps skills in the order they were first seen, since the order is part of the
        // check.
        assertEquals(List.of(110, 104, 101, 102), new ArrayList<>(t.known));
        assertEquals(java.util.Set.of(110), t.longSkills);
        assertEquals(T0 + 30.9, t.readyAt.get(101), 1e-3);
        assertEquals(T0 + 62.1, t.buffs.get(210), 1e-3);
        assertTrue(t.seenBuffs.contains(210));
        // the DEATH at 25 took the golem's own debuffs (Rend, ran out at 19) and statuses with it
        assertTrue(t.mine.isEmpty());
        assertNull(t.entStatus.get(5001L));
        // key() folds an entity id and a status id into one map key. The Frostbite dot on the
        // golem has 4 ticks adding up to 2000, the last at T0 + 20.
        Decoder.Dot dot = t.dots.get(Decoder.key(5001, 202));
        assertEquals(4, dot.ticks);
        assertEquals(2000, dot.total);
        assertEquals(T0 + 20, dot.last, 1e-3);
        // own hits of the last 10 s before the DEATH at 25: 16.1, 19, 23 and 24.5
        assertEquals(4, t.hits.size());
        assertEquals("Fire Bolt", t.hits.get(0).name);
        assertTrue(t.hits.get(1).crit);
        // The DEATH closed the only open fight, so nothing stays in fights and history holds one
        // summary.
        assertTrue(t.fights.isEmpty());
        assertEquals(1, d.history.size());

        Decoder.Summary s = d.history.get(0);
        assertSame(s, t.lastFight);
        assertEquals(T0 + 5, s.t, 1e-3);
        // 19.5 matches the span from the first hit at 5 to the last own hit at 24.5. fightSecs
        // runs on to the DEATH at 25, which gives 20.
        assertEquals(19.5, s.secs, 1e-3);
        assertEquals(20, s.fightSecs, 1e-3);
        assertEquals("Stygian Golem", s.name);
        assertEquals("Warden of the Deep", s.title);
        assertEquals("Brannoc", s.who);
        assertEquals(45, s.level);
        assertEquals(304, s.tpl);
        assertTrue(s.died);
        assertEquals(15600, s.mine);
        assertEquals(20600, s.all);
        assertEquals(5, s.melee);
        assertEquals(3, s.skillHits);
        assertEquals(0.25, s.critRate, 1e-9);
        // 12 to 16.1: 1000 + 600 + 500 + 3000 in one 5 s window
        assertEquals(1020, s.peakDps, 1e-9);
        assertEquals(1000, s.killingBlow);
        assertEquals(600, s.overkill);
        // assertArrayEquals compares boxed values, so the level has to be an Integer and the
        // damage a Long, exactly as written.
        assertArrayEquals(new Object[]{"Brannoc", 42, 15600L, true}, s.aggro.get(0));
        assertArrayEquals(new Object[]{"Seren", 40, 5800L, false}, s.aggro.get(1));
        // Each line gives name, icon, casts, hits, landed, crits and damage. Rend was cast once
        // but hit nothing.
        assertEquals(List.of("Fire Bolt 0 3 3 3 1 9000", "Frostbite 1 1 4 4 0 2000", "Rend 3 1 0 0 0 0"),
                s.skills.stream().map(k -> k.name + " " + k.icon + " " + k.casts + " " + k.hits + " "
                        + k.landed + " " + k.crits + " " + k.damage).toList());
        // Rend at -16 from the first hit at 5 until it ran out at 19, in a 20 s fight
        assertEquals(List.of("Piercing", "Slashing", "Crushing"), s.avg.stream().map(r -> r.stat).toList());
        Decoder.StatRow p = s.avg.get(0);
        assertEquals(40, p.base, 0);
        assertEquals("high", p.conf);
        assertNull(s.avg.get(1).conf);
        // -11.2 is -16 × 0.7: Rend held from 5 to 19, which is 14 s of the 20 s fight. That same
        // 0.7 is the uptime.
        assertEquals(-11.2, p.change, 1e-6);
        assertEquals(-16, p.peak, 0);
        assertEquals(0.7, p.uptime, 1e-6);
        assertEquals(0.7, p.maxed, 1e-6);
        assertEquals(1, p.applied, 0);
        assertEquals("Rend", p.sources.get(0)[0]);
        assertEquals(-11.2, (Double) p.sources.get(0)[2], 1e-6);
        assertEquals(800, s.healed);
        assertArrayEquals(new Object[]{"Seren", 800L, 1}, s.heals.get(0));
        assertArrayEquals(new Object[]{"Stone Skin", 400L}, s.absorbed.get(0));
    }

    @Test
    public void shortFightsAndFightsWithoutOwnDamageGiveNoSummary() {
        Decoder d = new Decoder();
        List<Decoder.Summary> got = new ArrayList<>();
        d.onSummary = got::add;
        // The fight on MOB runs from 0 to its death at 3, so 3 s falls short of this 10 s minimum.
        d.minFight = 10;
        // Op 0x10 announces the character by id and name on this client.
        send(d, 0, 0x10, ME, "Aldric");
        hit(d, 0, ME, MOB, 500);
        // Op 0x17 is the death of the given entity.
        send(d, 3, 0x17, MOB);
        // a long fight on another mob, killed by another player alone
        hit(d, 10, OTHER, MOB + 1, 500);
        hit(d, 30, OTHER, MOB + 1, 500);
        send(d, 31, 0x17, MOB + 1);
        // The 20 s fight on MOB + 1 passes the minimum but has no damage by ME, so it yields no
        // summary either.
        assertTrue(d.history.isEmpty());
        assertTrue(got.isEmpty());
        assertNull(d.toons.get(CLIENT).lastFight);
    }

    @Test
    public void fightsWithoutDeathAreSavedAsLeft() {
        Decoder d = new Decoder();
        send(d, 100, 0x10, ME, "Aldric");
        hit(d, 100, ME, MOB, 500);
        hit(d, 110, ME, MOB, 500);
        // the first packet 60 s after the last hit ends it
        send(d, 169, 0x01, MOB);
        assertTrue(d.history.isEmpty());
        // At exactly 60 s the fight closes as left rather than died.
        send(d, 170, 0x01, MOB);
        Decoder.Summary s = d.history.get(0);
        assertFalse(s.died);
        // 10 s, from the first hit at 100 to the last at 110.
        assertEquals(10, s.fightSecs, 1e-9);
        // With no DEATH there is no killing blow or overkill, and both read -1.
        assertEquals(-1, s.killingBlow);
        assertEquals(-1, s.overkill);
        Decoder.Toon first = d.toons.get(CLIENT);
        // another character entering on the same client ends the open fight and gets a fresh Toon
        hit(d, 200, ME, MOB, 700);
        // A new 0x10 on the same client closes Aldric's fight, which holds the 700 hit at 200,
        // before Brenna's Toon takes the key.
        send(d, 205, 0x10, ME, "Brenna");
        assertEquals(2, d.history.size());
        assertFalse(d.history.get(1).died);
        assertEquals("Aldric", d.history.get(1).who);
        assertEquals(700, d.history.get(1).mine);
        Decoder.Toon next = d.toons.get(CLIENT);
        assertNotSame(first, next);
        assertEquals("Brenna", next.name);
        assertNull(next.lastFight);
    }

    @Test
    public void anotherCastersStatusDropsYourDebuff() {
        Decoder d = new Decoder();
        send(d, 0, 0x10, ME, "Aldric");
        status(d, 1, ME, 204, 20000);
        status(d, 1, ME, 205, 20000);
        // The status was sent at 1 with 20000 ms, so it expires at 21.
        assertEquals(21, d.toons.get(CLIENT).mine.get(Decoder.key(MOB, 204)).expiry, 1e-9);
        // Another caster applies the same id 204 to the same mob, which drops the local entry for
        // it; 205 is untouched.
        status(d, 2, OTHER, 204, 20000);
        assertFalse(d.toons.get(CLIENT).mine.containsKey(Decoder.key(MOB, 204)));
        assertTrue(d.toons.get(CLIENT).mine.containsKey(Decoder.key(MOB, 205)));
    }

    @Test
    public void unknownOpsAreSkippedAndShortMessagesThrow() {
        Decoder d = new Decoder();
        // Each frame is an op byte, a two-byte big-endian length, then the body. The unknown 0x7f
        // frame is skipped by its length of 2, and the following 0x01 frame sets the target to 7.
        byte[] b = {0x7f, 0, 2, 5, 5, 0x01, 0, 4, 0, 0, 0, 7};
        d.feed(0, "10.215.173.1", 40000, "127.0.0.1", 7000, b, 0, b.length);
        assertEquals(7, d.toons.get(CLIENT).target);
        // a payload ending inside the body or the header, and a body shorter than its fields
        byte[] target = {0x01, 0, 4, 0, 0, 0, 7}, tiny = {0x01, 0, 2, 0, 0};
        // len 5 stops after 2 of the 4 body bytes; len 2 stops inside the 3-byte header.
        for (int len : new int[]{5, 2})
            assertThrows(RuntimeException.class,
                    () -> d.feed(1, "10.215.173.1", 40000, "127.0.0.1", 7000, target, 0, len));
        // The header declares a 2-byte body, but a 0x01 body needs 4 bytes.
        assertThrows(RuntimeException.class,
                () -> d.feed(1, "10.215.173.1", 40000, "127.0.0.1", 7000, tiny, 0, tiny.length));
        // One good feed plus three that threw: a failing feed is still counted.
        assertEquals(4, d.packets);
    }

    private static void hit(Decoder d, double t, int src, int dst, int amount) {
        // Sender, target and amount, then two zero u16 fields and a zero u8.
        send(d, t, 0x14, src, dst, amount, (short) 0, (short) 0, (byte) 0);
    }

    private static void status(Decoder d, double t, int caster, int id, int ms) {
        // The status is on MOB, cast by caster, with its duration in ms as a 4-byte field.
        send(d, t, 0x13, MOB, caster, (short) id, (byte) 1, (short) 100, (short) 400, ms);
    }

    /** One message: Integer fields are ids, Short u16, Byte u8, String str; sent the way op says. */
    private static void send(Decoder d, double t, int op, Object... fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object f : fields) {
            // Anything that is not a Number, a String included, starts at 0.
            long v = f instanceof Number ? ((Number) f).longValue() : 0;
            // Integer takes 4 bytes, Short 2, and every other type 1, so a Long or Byte is written
            // as its low byte.
            int n = f instanceof Integer ? 4 : f instanceof Short ? 2 : 1;
            if (f instanceof String) {
                byte[] s = ((String) f).getBytes(StandardCharsets.UTF_8);
                // The string's length prefix is one byte, so only its low 8 bits are written.
                body.write(s.length);
                body.writeBytes(s);
            } else
                for (int i = n - 1; i >= 0; i--) body.write((int) (v >> (8 * i)));
        }
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(op);
        // The body length goes high byte first; anything past 65535 would lose its top bits.
        m.write(body.size() >> 8);
        m.write(body.size());
        m.writeBytes(body.toByteArray());
        byte[] b = m.toByteArray();
        // Ops below 0x10 go from client to server and the rest from server to client, the
        // direction the Decoder reads them in.
        if (op < 0x10) d.feed(t, "10.215.173.1", 40000, "127.0.0.1", 7000, b, 0, b.length);
        else d.feed(t, "127.0.0.1", 7000, "10.215.173.1", 40000, b, 0, b.length);
    }
}
