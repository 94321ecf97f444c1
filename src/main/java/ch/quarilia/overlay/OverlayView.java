/*
 * Draws the panels over the game and holds the helpers that read the overlay's settings. show adds
 * a full-screen window that lets touches through and a small Codex button window, then starts
 * tick, which several times a second picks the newest toon of CodexVpn.decoder and, under the
 * decoder's lock, records what Customize offers for that character, builds each panel's rows and
 * sounds the timers. onDraw only lays those rows out. build turns a toon into rows per panel and
 * render places them on a screen by the "codex" settings; preview runs the same two on a bitmap for
 * Customize, and summaryImage lays out the kill summary rows as a card for Fight history.
 */
package ch.quarilia.overlay;

import static ch.quarilia.overlay.HistoryActivity.num;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The overlay: panels over the game, the Codex button, and the pictures built from the same
 * drawing for Customize and Fight history. */
public final class OverlayView extends View {
    /**
     * The app's palette; PANEL is BG made see-through for the panel boxes, SCENE stands in for the
     * game behind the preview, RED marks timers about to end and GREEN a ready skill.
     */
    private static final int BG = 0xFF1C160F, GOLD = 0xFFECB85C, CREAM = 0xFFF4EAD2, DIM = 0xFFAC9C80,
            PANEL = 0xB41C160F, SCENE = 0xFF3B4A36, RED = 0xFFF05A44, GREEN = 0xFF8CD66A;

    /** Stored snd.* values, in the order of CustomizeActivity's SOUND_NAMES: none, beep at the
     * end, warning in the last 5 seconds, both. */
    static final String[] SOUND_MODES = {"none", "beep", "warn", "warn+beep"};

    /**
     * Each panel's last drawn height as a fraction of the screen height, the unit of the stored y,
     * so setGrowsUp can move the stored position by it.
     */
    static final Map<String, Float> lastHeight = new HashMap<>();

    /**
     * Panels in drawing order, the placeholder each shows while empty in the preview or while
     * arranging, and where each sits until it is moved: x, then the top edge, as fractions of the
     * screen.
     */
    private static final String[] PANELS = {"buffs", "target", "ready", "damage", "dps", "summary", "mobinfo"};
    private static final String[] TITLES = {"Buffs", "Debuffs on target", "Cooldowns", "Damage feed",
            "DPS", "Kill summary", "Target card"};
    private static final float[][] HOME = {{0.01f, 0.10f}, {0.30f, 0.10f}, {0.01f, 0.52f},
            {0.74f, 0.50f}, {0.55f, 0.10f}, {0.30f, 0.40f}, {0.74f, 0.10f}};

    /** The buff list a character starts with, here and in CustomizeActivity. */
    static final String BUFFS = "Steady Aim;Sharpen Weapons;Fire Attunement|Ice Attunement;" +
            "Protective Stance;Defensive Formation;Poison Weapon";

    /** Seconds a hit or a DoT total stays in the damage feed while it fades. */
    private static final double FADE = 4;

    /** Loaded by paint on first use and kept for the life of the process. */
    private static Typeface font;
    private static Bitmap sheet;

    /** One line of a panel or of the summary card: an optional icon tile, then cells. The first
     * cell is the name on the left; the others are right-aligned columns. A row with fade above 0
     * rises within its place and fades out as fade goes to 1. */
    private static final class Row {
        final int tile, color;
        final String[] cells;
        float size = 1, fade;

        Row(int tile, int color, String... cells) {
            this.tile = tile;
            this.color = color;
            this.cells = cells;
        }
    }

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The views that made it into the window manager, so hide removes only those. */
    private final List<View> added = new ArrayList<>();
    private WindowManager wm;
    private WindowManager.LayoutParams params;
    private TextView button;
    /** The rows the last tick built, drawn by onDraw. */
    private Map<String, List<Row>> rows = new HashMap<>();
    /** Where each panel was drawn last, for picking one up while arranging. */
    private final Map<String, RectF> boxes = new LinkedHashMap<>();
    /** Panels moved while arranging, as the x,y to store (y the bottom edge when growing up). */
    private final Map<String, PointF> moved = new HashMap<>();
    private boolean arranging, holding;
    private String dragging;
    private float grabX, grabY;
    /**
     * Timers running in this tick and in the last one, by key, each with the sound its end plays
     * (-1 for none) and its end time; a key missing from timers but in running has just ended.
     */
    private Map<String, double[]> timers = new HashMap<>(), running = new HashMap<>();
    /** Warnings already sounded, one per timer and end time. */
    private final Set<String> warned = new HashSet<>();
    /** Own debuffs that ran out or were overcast: key(ent,status) to {text, shown until}. */
    private final Map<Long, Object[]> notes = new HashMap<>();
    private long target;
    /** The toon the last tick showed. */
    private Decoder.Toon shown;
    /** The kill summary on show and when it appeared. */
    private Decoder.Summary fight;
    private double fightAt;

    public OverlayView(Context context) {
        super(context);
        prefs = context.getSharedPreferences("codex", Context.MODE_PRIVATE);
    }

    /** A few frames a second: new rows and sounds from the decoder, then a redraw. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            frame();
            invalidate();
            handler.postDelayed(this, 250);
        }
    };

    public void show(WindowManager wm) {
        this.wm = wm;
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // Since Android 12 touches pass through another app's overlay only up to this opacity.
        params.alpha = 0.8f;
        wm.addView(this, params);
        added.add(this);
        button = new TextView(getContext());
        button.setText("Codex");
        button.setTextColor(GOLD);
        button.setTypeface(font(getContext()));
        button.setBackgroundColor(0xDC1C160F);
        button.setPadding(28, 14, 28, 14);
        // A tap opens the menu, or finishes arranging; holding shows the target card until the
        // finger lifts.
        button.setOnClickListener(v -> {
            if (arranging)
                arrange(false);
            else
                menu();
        });
        button.setOnLongClickListener(v -> {
            holding = true;
            return true;
        });
        button.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                holding = false;
            return false;
        });
        WindowManager.LayoutParams bp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        bp.gravity = Gravity.TOP | Gravity.END;
        bp.x = 24;
        bp.y = 24;
        wm.addView(button, bp);
        added.add(button);
        handler.post(tick);
    }

    /** Stops the redraws and removes whatever show managed to add. */
    public void hide() {
        handler.removeCallbacks(tick);
        for (View v : added)
            wm.removeView(v);
        added.clear();
    }

    private void menu() {
        PopupMenu m = new PopupMenu(getContext(), button);
        m.getMenu().add("Arrange panels");
        m.setOnMenuItemClickListener(item -> {
            arrange(true);
            return true;
        });
        m.show();
    }

    /**
     * Arranging makes the full-screen window take touches so panels can be dragged, and the button
     * reads Done; Done stores every moved panel and lets touches through to the game again.
     */
    private void arrange(boolean on) {
        if (!on) {
            SharedPreferences.Editor e = prefs.edit();
            for (Map.Entry<String, PointF> m : moved.entrySet())
                e.putString("panel." + m.getKey(),
                        String.format(Locale.US, "%.4f,%.4f", m.getValue().x, m.getValue().y));
            e.apply();
            moved.clear();
            dragging = null;
        }
        arranging = on;
        button.setText(on ? "Done" : "Codex");
        if (on)
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        wm.updateViewLayout(this, params);
        frame();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!arranging)
            return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The last box drawn is on top, so the last one under the finger is picked up.
            dragging = null;
            for (Map.Entry<String, RectF> b : boxes.entrySet())
                if (b.getValue().contains(e.getX(), e.getY())) {
                    dragging = b.getKey();
                    grabX = e.getX() - b.getValue().left;
                    grabY = e.getY() - b.getValue().top;
                }
        } else if (dragging != null) {
            RectF b = boxes.get(dragging);
            float top = e.getY() - grabY + (prefs.getBoolean("up." + dragging, false) ? b.height() : 0);
            moved.put(dragging, new PointF(Math.max(0, Math.min(1, (e.getX() - grabX) / getWidth())),
                    Math.max(0, Math.min(1, top / getHeight()))));
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        render(c, getContext(), prefs, rows, getWidth(), getHeight(), dragging, arranging, moved, boxes);
    }

    /**
     * Reads the newest toon (largest lastAction) under the decoder's lock, records it, builds the
     * rows with this view's sounds and notes, then sounds the timers that ended.
     */
    private void frame() {
        double now = CodexVpn.now();
        synchronized (CodexVpn.decoder) {
            Decoder.Toon t = null;
            for (Decoder.Toon each : CodexVpn.decoder.toons.values())
                if (t == null || each.lastAction > t.lastAction)
                    t = each;
            if (t == null) {
                // No character yet: empty panels, which show only while arranging.
                rows = new HashMap<>();
                for (String name : PANELS)
                    rows.put(name, new ArrayList<>());
                return;
            }
            record(t);
            rows = build(prefs, t, now, this, holding || arranging);
            sweep(t, now);
        }
    }

    /**
     * What Customize offers per character: the name in "characters", used skills in skills.WHO
     * and own debuffs in debuffs.known.WHO, written only when something is new.
     */
    private void record(Decoder.Toon t) {
        if (t.name == null)
            return;
        List<Integer> debuffs = new ArrayList<>();
        for (long key : t.mine.keySet())
            debuffs.add((int) (key & 0xffff));
        SharedPreferences.Editor e = prefs.edit();
        // A plain | so all three lists are brought up to date.
        if (add(e, "characters", List.of(t.name)) | add(e, "skills." + t.name, t.known)
                | add(e, "debuffs.known." + t.name, debuffs))
            e.apply();
    }

    private boolean add(SharedPreferences.Editor e, String key, Collection<?> items) {
        List<String> list = list(prefs, key);
        boolean changed = false;
        for (Object item : items)
            if (!list.contains(String.valueOf(item))) {
                list.add(String.valueOf(item));
                changed = true;
            }
        if (changed)
            e.putString(key, String.join(";", list));
        return changed;
    }

    /**
     * Notes a timer running this tick and sounds its warning once when 5 seconds are left, if its
     * mode warns; endKind is what its end plays when the mode beeps.
     */
    private void timer(String key, double end, double now, String mode, int endKind) {
        if (end <= now)
            return;
        timers.put(key, new double[]{mode.endsWith("beep") ? endKind : -1, end});
        if (mode.startsWith("warn") && end - now <= 5 && warned.add(key + "@" + Math.round(end)))
            Tones.play(Tones.EXPIRING, 1f);
    }

    /**
     * Timers of the last tick missing from this one have ended. Those of a toon no longer shown
     * end silently. Watched debuffs belong to the target, so a changed target, or one whose
     * statuses are gone (it died), ends them silently.
     * An own debuff gone before its time counts only when its status is still on the mob, i.e.
     * someone else's cast replaced it (overcast); one removed for another reason is left quiet.
     */
    private void sweep(Decoder.Toon t, double now) {
        for (Map.Entry<String, double[]> e : running.entrySet()) {
            String key = e.getKey();
            if (timers.containsKey(key) || t != shown
                    || key.startsWith("w") && (t.target != target || !t.entStatus.containsKey(target)))
                continue;
            if (key.startsWith("m")) {
                long mine = Long.parseLong(key.substring(1));
                boolean onMob = false;
                List<Decoder.Status> on = t.entStatus.get(mine >> 16);
                if (on != null)
                    for (Decoder.Status s : on)
                        onMob |= s.id == (mine & 0xffff);
                boolean early = now < e.getValue()[1] - 1;
                if (early && !onMob)
                    continue;
                notes.put(mine, new Object[]{early ? "OVERCAST" : "RAN OUT", now + 4});
            }
            if (e.getValue()[0] >= 0)
                Tones.play((int) e.getValue()[0], 1f);
        }
        notes.values().removeIf(n -> (double) n[1] < now);
        running = timers;
        timers = new HashMap<>();
        target = t.target;
        shown = t;
    }

    /** When the summary s first appeared, so it stays up for summary.seconds from then. */
    private double shownAt(Decoder.Summary s, double now) {
        if (s != fight) {
            fight = s;
            fightAt = now;
        }
        return fightAt;
    }

    // ── building the panels ─────────────────────────────────────────────────────────────────────

    /**
     * Rows per panel for toon t at time now. live is the overlay that sounds and keeps notes, or
     * null for the preview, which shows every kill summary; card adds the target card.
     */
    private static Map<String, List<Row>> build(SharedPreferences p, Decoder.Toon t, double now,
                                                OverlayView live, boolean card) {
        Map<String, List<Row>> out = new HashMap<>();
        String who = t.name;

        // Buffs: for "A|B" the alternative still running, else the first one seen; a buff never
        // seen on this character is left out, and one seen but gone shows DOWN.
        List<Row> rows = new ArrayList<>();
        for (String entry : list(p, listKey(p, "buffs", who), BUFFS)) {
            Integer shown = null;
            double end = 0;
            for (String alt : entry.split("\\|")) {
                Integer id = Data.statusByName.get(alt.trim().toLowerCase(Locale.ROOT));
                if (id == null || !t.seenBuffs.contains(id))
                    continue;
                Double e = t.buffs.get(id);
                if (shown == null || e != null && e > now && e > end) {
                    shown = id;
                    end = e == null ? 0 : e;
                }
            }
            if (shown == null)
                continue;
            if (live != null)
                live.timer("b" + entry, end, now, soundMode(p, who, entry, false), Tones.ALERT);
            rows.add(end > now ? countdown(Data.statusTile(shown), Data.status(shown), end - now)
                    : new Row(Data.statusTile(shown), RED, Data.status(shown), "DOWN"));
        }
        out.put("buffs", rows);

        // Target: own debuffs (sounded on every mob, shown for the target), recent warnings, own
        // DoTs, then others' debuffs that are watched or, with debuffs.all, lower a stat.
        rows = new ArrayList<>();
        List<String> hide = list(p, "debuffs.hide." + who);
        Set<Integer> shownIds = new HashSet<>();
        for (Map.Entry<Long, Decoder.Mine> e : t.mine.entrySet()) {
            int id = (int) (e.getKey() & 0xffff);
            double end = e.getValue().expiry;
            if (hide.contains(Data.status(id)))
                continue;
            if (live != null)
                live.timer("m" + e.getKey(), end, now, soundMode(p, who, Data.status(id), false), Tones.ALERT);
            if (e.getKey() >> 16 == t.target && end > now && shownIds.add(id))
                rows.add(countdown(Data.statusTile(id), Data.status(id), end - now));
        }
        if (live != null)
            for (Map.Entry<Long, Object[]> n : live.notes.entrySet()) {
                int id = (int) (n.getKey() & 0xffff);
                if (n.getKey() >> 16 == t.target && (double) n.getValue()[1] > now && shownIds.add(id))
                    rows.add(new Row(Data.statusTile(id), RED, Data.status(id), (String) n.getValue()[0]));
            }
        for (Map.Entry<Long, Decoder.Dot> e : t.dots.entrySet()) {
            Decoder.Dot d = e.getValue();
            if (e.getKey() >> 16 == t.target && now - d.last < FADE && shownIds.add((int) (e.getKey() & 0xffff)))
                rows.add(new Row(d.icon, GOLD, d.name, "DoT " + num(d.total)));
        }
        List<String> watch = list(p, listKey(p, "debuffs.watch", who));
        boolean all = p.getBoolean("debuffs.all", false);
        List<Decoder.Status> on = t.entStatus.get(t.target);
        Double at = t.entStatusAt.get(t.target);
        if (on != null)
            for (Decoder.Status s : on) {
                String name = Data.status(s.id);
                double end = (at == null ? now : at) + s.secs;
                if (end <= now || shownIds.contains(s.id) || !watch.contains(name) && !(all && lowers(s)))
                    continue;
                shownIds.add(s.id);
                if (live != null)
                    live.timer("w" + s.id, end, now, soundMode(p, who, name, false), Tones.ALERT);
                rows.add(countdown(Data.statusTile(s.id), name, end - now));
            }
        out.put("target", rows);

        // Ready: the cooldown list's skills this character has used, the soonest ready first.
        Map<Integer, String> skills = new LinkedHashMap<>();
        for (String name : readyList(p, who)) {
            Integer id = Data.skillByName.get(name.toLowerCase(Locale.ROOT));
            if (id != null && t.known.contains(id))
                skills.putIfAbsent(id, name);
        }
        List<Integer> order = new ArrayList<>(skills.keySet());
        order.sort((a, b) -> Double.compare(t.readyAt.getOrDefault(a, 0.0), t.readyAt.getOrDefault(b, 0.0)));
        rows = new ArrayList<>();
        for (int id : order) {
            double end = t.readyAt.getOrDefault(id, 0.0);
            if (live != null)
                live.timer("r" + id, end, now, soundMode(p, who, skills.get(id), true), Tones.READY);
            rows.add(end > now ? new Row(Data.skillTile(id), CREAM, Data.skill(id), Decoder.dur(end - now))
                    : new Row(Data.skillTile(id), GREEN, Data.skill(id), "READY"));
        }
        out.put("ready", rows);

        // Damage: own hits and misses of the last few seconds, newest at the bottom and fading
        // with age, then the running totals of own DoTs still ticking.
        rows = new ArrayList<>();
        for (Decoder.Hit h : t.hits) {
            if (now - h.t > FADE)
                continue;
            String name = h.name == null || h.name.isEmpty() ? "Melee" : h.name;
            Row r = new Row(h.icon, h.kind == 2 ? DIM : h.crit ? GOLD : CREAM, name,
                    h.kind == 2 ? "miss" : num(h.damage) + (h.crit ? " crit" : ""));
            r.fade = (float) Math.max(0, (now - h.t) / FADE);
            rows.add(r);
        }
        for (Decoder.Dot d : t.dots.values())
            if (now - d.last < FADE)
                rows.add(new Row(d.icon, GOLD, d.name, num(d.total) + " in " + d.ticks));
        out.put("damage", rows);

        // DPS on the target's fight: own damage over the time from its start to the last own hit.
        rows = new ArrayList<>();
        Decoder.Fight f = t.fights.get(t.target);
        if (f != null && f.mine > 0) {
            Row r = new Row(-1, GOLD, "DPS", num(f.mine / Math.max(1, f.myLast - f.start)));
            r.size = 1.4f;
            rows.add(r);
            rows.add(new Row(-1, DIM, Decoder.dur(now - f.start), num(f.mine)));
        }
        out.put("dps", rows);

        Decoder.Summary s = t.lastFight;
        out.put("summary", s != null && (live == null
                || now - live.shownAt(s, now) < p.getFloat("summary.seconds", 10))
                ? summaryRows(s) : new ArrayList<>());
        if (card)
            out.put("mobinfo", card(t, now));
        return out;
    }

    /** A countdown that turns red in its last 5 seconds. */
    private static Row countdown(int tile, String name, double left) {
        return new Row(tile, left > 5 ? CREAM : RED, name, Decoder.dur(left));
    }

    /** True when the status lowers any stat. */
    private static boolean lowers(Decoder.Status s) {
        for (double[] shift : Data.shifts(s))
            if (shift[1] < 0)
                return true;
        return false;
    }

    /**
     * The cooldown list as CustomizeActivity shows it: the character's own list when stored, else
     * for a known character the shared list, then its used skills with a recharge of 30 s or more
     * in name order, minus ready.hide.
     */
    static List<String> readyList(SharedPreferences p, String who) {
        String key = listKey(p, "ready", who);
        if (!key.equals("ready") || who == null)
            return list(p, key);
        LinkedHashSet<String> shown = new LinkedHashSet<>(list(p, "ready"));
        List<String> long30 = new ArrayList<>();
        for (String id : list(p, "skills." + who))
            try {
                int skillId = Integer.parseInt(id);
                Double r = Data.recharge.get(skillId);
                if (r != null && r >= 30)
                    long30.add(Data.skill(skillId));
            } catch (NumberFormatException ignored) {
            }
        Collections.sort(long30);
        shown.addAll(long30);
        shown.removeAll(list(p, "ready.hide"));
        return new ArrayList<>(shown);
    }

    /**
     * The target card: name and level, HP, each stat with its base and the sum of the shifts the
     * statuses on the target make, then those statuses with their time left.
     */
    private static List<Row> card(Decoder.Toon t, double now) {
        List<Row> rows = new ArrayList<>();
        Decoder.Spawn mob = t.spawns.get(t.target);
        Row title = new Row(-1, GOLD, mob == null ? "Target" : mob.name + "  L" + mob.level);
        title.size = 1.3f;
        rows.add(title);
        if (mob != null && mob.title != null && !mob.title.isEmpty())
            rows.add(new Row(-1, DIM, mob.title));
        if (mob != null && mob.max > 0)
            rows.add(new Row(-1, CREAM, "HP", num(mob.hp) + " / " + num(mob.max),
                    Math.round(100.0 * mob.hp / mob.max) + "%"));
        int tpl = mob == null ? 0 : mob.tpl;
        Map<String, Double> shifts = new TreeMap<>();
        if (Data.mobBase.containsKey(tpl))
            for (String stat : Data.mobBase.get(tpl).keySet())
                shifts.put(stat, 0.0);
        List<Decoder.Status> on = t.entStatus.get(t.target);
        Double at = t.entStatusAt.get(t.target);
        List<Row> statuses = new ArrayList<>();
        if (on != null)
            for (Decoder.Status s : on) {
                double left = (at == null ? now : at) + s.secs - now;
                if (left <= 0)
                    continue;
                for (double[] shift : Data.shifts(s))
                    shifts.merge(Data.shiftStat(s.id, (int) shift[0]), shift[1], Double::sum);
                statuses.add(countdown(Data.statusTile(s.id), Data.status(s.id) + " L" + s.level, left));
            }
        if (!shifts.isEmpty())
            rows.add(new Row(-1, DIM, "STATS", "base", "shift", "now"));
        for (Map.Entry<String, Double> e : shifts.entrySet()) {
            Double base = Data.baseOf(tpl, e.getKey());
            double shift = e.getValue();
            rows.add(new Row(-1, shift < 0 ? GOLD : CREAM, e.getKey(), base == null ? "?" : num(base),
                    shift == 0 ? "" : signed(shift), base == null ? "?" : num(base + shift)));
        }
        if (!statuses.isEmpty())
            rows.add(new Row(-1, DIM, "STATUSES"));
        rows.addAll(statuses);
        return rows;
    }

    /** The kill summary as rows, for the summary panel and the Fight history card. */
    private static List<Row> summaryRows(Decoder.Summary s) {
        List<Row> rows = new ArrayList<>();
        Row title = new Row(-1, GOLD, s.label != null ? s.label : s.name);
        title.size = 1.4f;
        rows.add(title);
        rows.add(new Row(-1, DIM, (s.label != null ? s.name + " · " : "") + "Level " + s.level
                + (s.title != null && !s.title.isEmpty() ? " · " + s.title : "")));
        rows.add(new Row(-1, CREAM, (s.died ? "Killed in " : "Left after ") + Decoder.dur(s.whole())));
        rows.add(new Row(-1, CREAM, "Your DPS", num(s.mine / Math.max(1, s.secs))));
        rows.add(new Row(-1, CREAM, "Your damage", num(s.mine)
                + (s.all > 0 ? "  (" + Math.round(100.0 * s.mine / s.all) + "%)" : "")));
        rows.add(new Row(-1, CREAM, "Crit rate", Math.round(100 * s.critRate) + "%"));
        rows.add(new Row(-1, CREAM, "Peak DPS", num(s.peakDps)));
        if (!s.skills.isEmpty())
            rows.add(new Row(-1, DIM, "SKILLS", "casts", "hits", "crits", "damage"));
        for (Decoder.SkillLine k : s.skills)
            rows.add(new Row(k.icon, CREAM, k.name, String.valueOf(k.casts), k.landed + "/" + k.hits,
                    String.valueOf(k.crits), num(k.damage)));
        if (!s.avg.isEmpty())
            rows.add(new Row(-1, DIM, "RESISTS LOWERED", "change", "base", "sure"));
        for (Decoder.StatRow a : s.avg)
            rows.add(new Row(-1, CREAM, a.stat, signed(a.change), a.base == null ? "?" : num(a.base),
                    a.conf == null ? "" : a.conf));
        if (!s.heals.isEmpty())
            rows.add(new Row(-1, DIM, "HEALS", "amount", "times"));
        for (Object[] h : s.heals)
            rows.add(new Row(-1, CREAM, (String) h[0], num((Long) h[1]), String.valueOf(h[2])));
        if (!s.absorbed.isEmpty())
            rows.add(new Row(-1, DIM, "ABSORBED", "amount"));
        for (Object[] a : s.absorbed)
            rows.add(new Row(-1, CREAM, (String) a[0], num((Long) a[1])));
        if (!s.aggro.isEmpty())
            rows.add(new Row(-1, DIM, "AGGRO", "aggro"));
        for (Object[] a : s.aggro)
            rows.add(new Row(-1, (Boolean) a[3] ? GOLD : CREAM, a[0] + "  L" + a[1], num((Long) a[2])));
        return rows;
    }

    private static String signed(double v) {
        return String.format(Locale.US, "%+.1f", v);
    }

    // ── drawing ─────────────────────────────────────────────────────────────────────────────────

    /** A text paint in the app's font; the first call also loads the font and the icon sheet. */
    private static Paint paint(Context c) {
        if (sheet == null) {
            try (InputStream in = c.getAssets().open("icons.png")) {
                sheet = BitmapFactory.decodeStream(in);
            } catch (IOException ex) {
                throw new RuntimeException("Could not read icons", ex);
            }
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setTypeface(font(c));
        return p;
    }

    private static Typeface font(Context c) {
        if (font == null)
            font = Typeface.createFromAsset(c.getAssets(), "Brawler-Regular.ttf");
        return font;
    }

    /**
     * Places every panel that has rows and isn't hidden on a w x h screen: at panel.NAME (or its
     * home), scaled by size and scale.NAME, icons by iconscale.NAME, rows reversed and the stored
     * y taken as the bottom edge when it grows up; the kill summary shrinks to fit the screen.
     * Empty panels show their title only when empty is set (preview, arranging). The framed panel
     * gets a gold border; each box goes to boxes and its height to lastHeight.
     */
    private static void render(Canvas c, Context ctx, SharedPreferences p, Map<String, List<Row>> all,
                               int w, int h, String framed, boolean empty, Map<String, PointF> moved,
                               Map<String, RectF> boxes) {
        Paint paint = paint(ctx);
        float unit = Math.min(w, h) * 0.032f * p.getFloat("size", 1f);
        boolean names = p.getBoolean("names", true);
        boxes.clear();
        for (int i = 0; i < PANELS.length; i++) {
            String name = PANELS[i];
            List<Row> rows = all.get(name);
            if (rows == null || p.getBoolean("hidden." + name, false) || rows.isEmpty() && !empty)
                continue;
            rows = new ArrayList<>(rows.isEmpty() ? List.of(new Row(-1, DIM, TITLES[i])) : rows);
            boolean up = p.getBoolean("up." + name, false);
            if (up)
                Collections.reverse(rows);
            // The two cards hold the most rows, so they start smaller.
            float text = unit * p.getFloat("scale." + name, 1f) * (i >= 5 ? 0.8f : 1);
            float icon = text * 1.3f * p.getFloat("iconscale." + name, 1f);
            float[] size = table(null, paint, rows, 0, 0, text, icon, names);
            PointF at = moved.get(name);
            String stored = p.getString("panel." + name, null);
            if (at == null && stored != null)
                at = new PointF(Float.parseFloat(stored.split(",")[0]), Float.parseFloat(stored.split(",")[1]));
            // The kill summary is scaled down to fit between its place and the edge it grows to.
            float room = at != null && up ? at.y * h : h - (at == null ? HOME[i][1] : at.y) * h;
            if (name.equals("summary") && size[1] > room) {
                text *= room / size[1];
                icon *= room / size[1];
                size = table(null, paint, rows, 0, 0, text, icon, names);
            }
            // The homes are top edges; only a stored or moved y of a panel growing up is its
            // bottom.
            float top = at == null ? HOME[i][1] * h : at.y * h - (up ? size[1] : 0);
            float left = at == null ? HOME[i][0] * w : at.x * w;
            left = Math.max(0, Math.min(w - size[0], left));
            top = Math.max(0, Math.min(h - size[1], top));
            table(c, paint, rows, left, top, text, icon, names);
            if (name.equals(framed)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2, text / 8));
                paint.setColor(GOLD);
                c.drawRect(left, top, left + size[0], top + size[1], paint);
                paint.setStyle(Paint.Style.FILL);
            }
            boxes.put(name, new RectF(left, top, left + size[0], top + size[1]));
            lastHeight.put(name, size[1] / h);
        }
    }

    /**
     * Lays rows out as a table: the icon and first cell on the left, the other cells in columns
     * counted from the right edge, each as wide as its widest cell. Returns the width and height;
     * draws the box and the rows at left, top only when c is given. Without names, a row with an
     * icon drops its first cell.
     */
    private static float[] table(Canvas c, Paint p, List<Row> rows, float left, float top, float text,
                                 float icon, boolean names) {
        float pad = text * 0.4f, gap = text * 0.9f, lead = 0, single = 0, height = 2 * pad;
        float[] cols = new float[8];
        int columns = 0;
        for (Row r : rows) {
            p.setTextSize(text * r.size);
            float w = (r.tile >= 0 ? icon + pad : 0) + p.measureText(first(r, names));
            if (r.cells.length == 1)
                single = Math.max(single, w);
            else
                lead = Math.max(lead, w);
            columns = Math.max(columns, r.cells.length - 1);
            for (int i = 1; i < r.cells.length; i++)
                cols[r.cells.length - 1 - i] = Math.max(cols[r.cells.length - 1 - i], p.measureText(r.cells[i]));
            height += rowHeight(r, text, icon);
        }
        float width = lead;
        for (int k = 0; k < columns; k++)
            width += gap + cols[k];
        width = Math.max(width, single) + 2 * pad;
        if (c == null)
            return new float[]{width, height};
        p.setColor(PANEL);
        c.drawRoundRect(left, top, left + width, top + height, pad, pad, p);
        float y = top + pad;
        for (Row r : rows) {
            float rh = rowHeight(r, text, icon), x = left + pad, ry = y - r.fade * rh / 2;
            p.setColor(r.color);
            p.setAlpha(Math.round((1 - r.fade) * Color.alpha(r.color)));
            if (r.tile >= 0) {
                int size = sheet.getWidth() / 8, col = r.tile % 8 * size, row = r.tile / 8 * size;
                c.drawBitmap(sheet, new Rect(col, row, col + size, row + size),
                        new RectF(x, ry + (rh - icon) / 2, x + icon, ry + (rh + icon) / 2), p);
                x += icon + pad;
            }
            p.setTextSize(text * r.size);
            float base = ry + rh / 2 + p.getTextSize() * 0.35f;
            c.drawText(first(r, names), x, base, p);
            p.setTextAlign(Paint.Align.RIGHT);
            float right = left + width - pad;
            for (int i = r.cells.length - 1, k = 0; i >= 1; i--, k++) {
                c.drawText(r.cells[i], right, base, p);
                right -= cols[k] + gap;
            }
            p.setTextAlign(Paint.Align.LEFT);
            y += rh;
        }
        return new float[]{width, height};
    }

    private static String first(Row r, boolean names) {
        return !names && r.tile >= 0 && r.cells.length > 1 ? "" : r.cells[0];
    }

    private static float rowHeight(Row r, float text, float icon) {
        return Math.max(text * r.size * 1.35f, r.tile >= 0 ? icon * 1.1f : 0);
    }

    // ── for Customize and Fight history ─────────────────────────────────────────────────────────

    /** Toon t drawn as the overlay would draw it on a w x h screen over a plain scene, with panel
     * framed; the target card shows when panel is "mobinfo". */
    static Bitmap preview(Context c, Decoder.Toon t, int w, int h, String panel) {
        SharedPreferences p = c.getSharedPreferences("codex", Context.MODE_PRIVATE);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(SCENE);
        render(canvas, c, p, build(p, t, CodexVpn.now(), null, panel.equals("mobinfo")), w, h, panel, true,
                new HashMap<>(), new HashMap<>());
        return b;
    }

    /** The kill summary card on the app's dark background. */
    static Bitmap summaryImage(Context c, Decoder.Summary s) {
        List<Row> rows = summaryRows(s);
        Paint p = paint(c);
        float[] size = table(null, p, rows, 0, 0, 30, 38, true);
        Bitmap b = Bitmap.createBitmap(Math.max(640, Math.round(size[0]) + 48), Math.round(size[1]) + 48,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(BG);
        table(canvas, p, rows, 24, 24, 30, 38, true);
        return b;
    }

    // ── settings ────────────────────────────────────────────────────────────────────────────────

    static void migrate(SharedPreferences prefs) {
        // The settings have had one form only so far, so there is nothing to convert.
    }

    static List<String> list(SharedPreferences prefs, String key) {
        return list(prefs, key, "");
    }

    /** A new mutable list from the ";"-joined value of key, or of defaults when it isn't stored;
     * empty entries are dropped. */
    static List<String> list(SharedPreferences prefs, String key, String defaults) {
        List<String> out = new ArrayList<>();
        for (String s : prefs.getString(key, defaults).split(";"))
            if (!s.isEmpty())
                out.add(s);
        return out;
    }

    /** base.WHO when a character is given and has its own list stored, else the shared base. */
    static String listKey(SharedPreferences prefs, String base, String who) {
        return who != null && prefs.contains(base + "." + who) ? base + "." + who : base;
    }

    /**
     * The sound for a list entry: snd.PREFIX.NAME, else snd.NAME, else a beep when ready for the
     * cooldown list and no sound for the others.
     */
    static String soundMode(SharedPreferences prefs, String prefix, String name, boolean ready) {
        String mode = prefix != null ? prefs.getString("snd." + prefix + "." + name, null) : null;
        if (mode == null)
            mode = prefs.getString("snd." + name, null);
        return mode != null ? mode : SOUND_MODES[ready ? 1 : 0];
    }
}
