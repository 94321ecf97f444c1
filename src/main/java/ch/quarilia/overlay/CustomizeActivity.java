/*
 * Builds a settings screen entirely in code that edits the overlay's SharedPreferences and redraws
 * a bitmap preview after every change. onCreate loads the game data, builds the name lists used
 * for autocompletion, then lays out a fixed header above a page. The header holds the title, the
 * preview, the character picker and the panel tabs; fillPage rebuilds the page for the selected
 * panel. The fields character and panel hold the current selection, which every key built here
 * depends on. Tabs, steppers, choices and list editors write prefs directly and then call refresh,
 * which renders sample() through OverlayView.preview for the current panel.
 */
package ch.quarilia.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

/** Customize panel: buffs/cooldowns/debuffs, per-panel looks, and a LIVE preview. Panel layout is
 * set in game via "Arrange panels"; everything here reflows instantly. */
public final class CustomizeActivity extends Activity {
    /**
     * Palette shared by every view built here; PICK with GOLD marks the selected button in lit and
     * choice, FIELD with CREAM the unselected ones.
     */
    private static final int BG = 0xFF1C160F, FIELD = 0xFF282016, PICK = 0xFF4E3A1E,
            GOLD = 0xFFECB85C, CREAM = 0xFFF4EAD2, DIM = 0xFFAC9C80;

    /**
     * The "codex" preferences file, opened in onCreate; every setting on this screen is read from
     * and written to it.
     */
    private SharedPreferences prefs;
    private Typeface brawler;
    /**
     * Shows the rendered preview; its laid-out width sets the preview size, so refresh does
     * nothing until the view has been measured.
     */
    private ImageView preview;
    /**
     * panelBar holds the tab buttons, page the per-panel controls that fillPage rebuilds, and
     * pickBox the character row that fillPicker rebuilds.
     */
    private LinearLayout panelBar, page, pickBox;
    /**
     * Must be one of the first-column keys of PANELS, since fillPage looks its title and
     * description up there; starts on buffs.
     */
    private String panel = "buffs";
    /**
     * null until fillPicker chooses one, "" for All characters, otherwise a name from the stored
     * "characters" list; per-character keys are built from it.
     */
    private String character;
    /**
     * Both sorted and duplicate-free; effectNames also holds "skill → status" rows, and both feed
     * the adder suggestions.
     */
    private List<String> effectNames, skillNames;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must run before the Data name maps below are read.
        Data.load(this);
        prefs = getSharedPreferences("codex", MODE_PRIVATE);
        // Runs before any key is read on this screen, so everything below sees prefs in the form
        // migrate leaves them.
        OverlayView.migrate(prefs);
        brawler = Typeface.createFromAsset(getAssets(), "Brawler-Regular.ttf");
        // TreeSet sorts and drops duplicates, so effectNames ends up alphabetical with each name
        // once.
        TreeSet<String> all = new TreeSet<>(Data.statusName.values());
        // For each skill mapped to a status, adds a row "skill  →  status" so an effect can be
        // found by the skill that gives it. A pair is skipped when either name is missing, when
        // the skill starts with "Learn ", or when both names match ignoring case, since the plain
        // status is already listed.
        for (Map.Entry<Integer, Integer> e : Data.skillStatus.entrySet()) {
            String skill = Data.skillName.get(e.getKey());
            String status = Data.statusName.get(e.getValue());
            if (skill != null && status != null && !skill.startsWith("Learn ") && !skill.equalsIgnoreCase(status))
                all.add(skill + ARROW + status);
        }
        effectNames = new ArrayList<>(all);
        TreeSet<String> skills = new TreeSet<>();
        // Skill names come from Data.skill(id); "Learn " entries are dropped, and the TreeSet
        // sorts the rest and removes duplicates.
        for (int id : Data.skillName.keySet()) {
            String name = Data.skill(id);
            if (!name.startsWith("Learn "))
                skills.add(name);
        }
        skillNames = new ArrayList<>(skills);

        // Vertical column stacking title, preview, picker, tabs and page; it is wrapped in a
        // ScrollView below so everything scrolls as one.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 36, 36, 60);
        root.setBackgroundColor(BG);

        root.addView(label("Customize", 24, GOLD));
        root.addView(label("Changes show in the overlay straight away. " +
                "Move panels in game with Arrange panels in the Codex menu.", 13, DIM));
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.CENTER);
        preview.setPadding(0, 24, 0, 24);
        // The height wraps until refresh pins it to the bitmap's.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        pickBox = new LinearLayout(this);
        pickBox.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(pickBox);

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        panelBar = new LinearLayout(this);
        tabScroll.addView(panelBar);
        tabScroll.setPadding(0, 12, 0, 12);
        root.addView(tabScroll);

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.addView(root);
        // The ScrollView, not root, becomes the content view so long pages scroll.
        setContentView(scroll);
        // Keep the initial focus on the layout rather than on an input field.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // fillPicker runs first because it settles character, which fillPage reads to build its
        // keys and headings.
        fillPicker();
        fillPanelBar();
        fillPage();
        // Posted so it runs after the first layout pass; called directly here, the preview would
        // still have width 0 and refresh would return early.
        preview.post(this::refresh);
    }

    /**
     * Base text view of this screen, in the Brawler font with small vertical padding; the other
     * builders start from it.
     */
    private TextView label(String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(brawler);
        t.setPadding(0, 6, 0, 6);
        return t;
    }

    /**
     * Section title: a bold, dim label with extra top padding to separate groups.
     */
    private TextView heading(String s) {
        TextView t = label(s, 13, DIM);
        t.setTypeface(brawler, Typeface.BOLD);
        t.setPadding(0, 30, 0, 6);
        return t;
    }

    /**
     * Compact button with no forced caps and no minimum width, so several fit on one row.
     */
    private Button small(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(24, 0, 24, 0);
        return b;
    }

    /**
     * Toggle-style button: on gives PICK background and GOLD text, off gives FIELD and CREAM, with
     * a 12-pixel right margin between neighbours.
     */
    private Button lit(String text, boolean on) {
        Button b = small(text);
        b.setBackgroundColor(on ? PICK : FIELD);
        b.setTextColor(on ? GOLD : CREAM);
        b.setTypeface(brawler);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 12, 0);
        b.setLayoutParams(lp);
        return b;
    }

    private interface OnPick {
        void picked(int index);
    }

    /**
     * Row of mutually exclusive buttons; the one at current starts lit, and an index outside the
     * options lights none. A click repaints every button in the list so only the clicked one stays
     * lit, then reports its index. The list is filled during the loop but read only on click, when
     * all buttons are present.
     */
    private View choice(String name, String[] options, int current, OnPick onPick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = label(name, 15, CREAM);
        t.setMinWidth(260);
        row.addView(t);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            Button b = lit(options[i], i == current);
            final int index = i;
            b.setOnClickListener(v -> {
                for (int k = 0; k < buttons.size(); k++) {
                    buttons.get(k).setBackgroundColor(k == index ? PICK : FIELD);
                    buttons.get(k).setTextColor(k == index ? GOLD : CREAM);
                }
                onPick.picked(index);
            });
            buttons.add(b);
            row.addView(b);
        }
        return row;
    }

    /**
     * Percentage stepper for a float pref that defaults to 1 (shown as "100%"), moving in steps of
     * 0.1 within 0.5 to 2.5. Each click reads the stored value afresh, saves, updates the label
     * and re-renders the preview.
     */
    private View stepper(String name, String prefKey) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = label(name, 15, CREAM);
        t.setMinWidth(260);
        TextView value = label("", 15, GOLD);
        value.setMinWidth(150);
        value.setGravity(Gravity.CENTER);
        Runnable show = () -> value.setText(Math.round(prefs.getFloat(prefKey, 1f) * 100) + "%");
        Button minus = small("−"), plus = small("+");
        minus.setOnClickListener(v -> {
            // Rounding to tenths keeps float drift out of the stored value; e.g. 1.0 - 0.1 gives
            // round(9.0)/10 = 0.9, and at 0.5 the result 0.4 is clamped back to 0.5.
            float stepped = Math.round((prefs.getFloat(prefKey, 1f) - 0.1f) * 10) / 10f;
            prefs.edit().putFloat(prefKey, Math.max(0.5f, stepped)).apply();
            show.run();
            refresh();
        });
        plus.setOnClickListener(v -> {
            float stepped = Math.round((prefs.getFloat(prefKey, 1f) + 0.1f) * 10) / 10f;
            // Same rounding upward; e.g. 2.4 + 0.1 stores 2.5, and at 2.5 the result 2.6 is
            // clamped to 2.5.
            prefs.edit().putFloat(prefKey, Math.min(2.5f, stepped)).apply();
            show.run();
            refresh();
        });
        show.run();
        row.addView(t);
        row.addView(minus);
        row.addView(value);
        row.addView(plus);
        return row;
    }

    private interface OnName {
        void chosen(String name);
    }

    /** Name box whose suggestions CONTAIN the query, not just start with it; picking a row
     * passes on the name after its arrow. */
    private View adder(String hint, List<String> options, OnName onName) {
        // The row holds the text box and an Add button; both paths hand the chosen name to onName
        // and then clear the box.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        AutoCompleteTextView input = new AutoCompleteTextView(this);
        input.setHint(hint);
        input.setHintTextColor(DIM);
        input.setTextColor(CREAM);
        input.setTypeface(brawler);
        input.setSingleLine(true);
        // Suggestions appear only once two characters are typed.
        input.setThreshold(2);
        // The adapter gets its own copy of options, because publishResults clears and refills the
        // adapter's list while options must stay whole for filtering and for Add.
        input.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(options)) {
            final Filter anywhere = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence q) {
                    List<String> found = new ArrayList<>();
                    String typed = q == null ? "" : q.toString().trim().toLowerCase(Locale.ROOT);
                    // options arrives alphabetical and List.sort is stable, so prefix matches lead
                    // and each group keeps alphabetical order; e.g. typing "aim" puts names
                    // starting with "Aim" ahead of "Steady Aim".
                    for (String o : options)
                        if (o.toLowerCase(Locale.ROOT).contains(typed))
                            found.add(o);
                    // Closest matches first: names starting with the query lead.
                    found.sort((a, b) -> Boolean.compare(
                            !a.toLowerCase(Locale.ROOT).startsWith(typed),
                            !b.toLowerCase(Locale.ROOT).startsWith(typed)));
                    FilterResults r = new FilterResults();
                    r.values = found;
                    r.count = found.size();
                    return r;
                }

                @Override
                protected void publishResults(CharSequence q, FilterResults r) {
                    // Change notifications are paused while the list is cleared and refilled, so
                    // the dropdown updates once, on notifyDataSetChanged.
                    setNotifyOnChange(false);
                    clear();
                    @SuppressWarnings("unchecked")
                    List<String> found = (List<String>) r.values;
                    addAll(found);
                    notifyDataSetChanged();
                }
            };

            @Override
            public Filter getFilter() {
                return anywhere;
            }
        });
        input.setOnItemClickListener((parent, view, pos, id) -> {
            // A chosen row such as "X  →  Y" passes on only "Y", the status; rows without ARROW
            // pass through whole.
            String chosen = (String) parent.getItemAtPosition(pos);
            int arrow = chosen.indexOf(ARROW);
            onName.chosen(arrow < 0 ? chosen : chosen.substring(arrow + ARROW.length()));
            input.setText("");
        });
        Button add = small("Add");
        add.setOnClickListener(v -> {
            // Add first looks for an exact, case-insensitive match against the full rows, arrows
            // included, and passes on the part after the arrow.
            String typed = input.getText().toString().trim();
            for (String name : options) // exact name: dropdown rows carry their arrows
                if (name.equalsIgnoreCase(typed)) {
                    int arrow = name.indexOf(ARROW);
                    onName.chosen(arrow < 0 ? name : name.substring(arrow + ARROW.length()));
                    input.setText("");
                    return;
                }
            // Otherwise the first row of the current dropdown is used, provided at least two
            // characters are typed, the threshold at which suggestions appear; with neither, the
            // box shows an error and nothing is added.
            if (input.getAdapter().getCount() > 0 && typed.length() >= 2) { // or the top suggestion
                String top = (String) input.getAdapter().getItem(0);
                int arrow = top.indexOf(ARROW);
                onName.chosen(arrow < 0 ? top : top.substring(arrow + ARROW.length()));
                input.setText("");
                return;
            }
            input.setError("No such name");
        });
        // Zero width with weight 1 lets the input take all the width left beside the Add button.
        row.addView(input,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(add);
        return row;
    }


    // ── the character picker ──────────────────────────────────────────────────────────────────

    /** Empty stored name = ALL CHARACTERS; the card then edits the shared default lists. */
    private boolean all() {
        // null counts as All too; that happens only before fillPicker has run.
        return character == null || character.isEmpty();
    }

    /**
     * null stands for All; the result serves as the suffix of per-character keys and as the
     * sound-key prefix.
     */
    private String who() {
        return all() ? null : character;
    }

    private void fillPicker() {
        // Rebuilt from scratch each call, so the spinner always reflects the stored character
        // list.
        pickBox.removeAllViews();
        // Besides the two cases below, a stored name that is no longer in the list falls back to
        // the first character, or to All when there are none.
        List<String> chars = OverlayView.list(prefs, "characters");
        // null means not chosen yet → the first character; "" means All.
        if (character == null || (!character.isEmpty() && !chars.contains(character)))
            character = chars.isEmpty() ? "" : chars.get(0);
        TextView label = label("Character", 15, CREAM);
        label.setMinWidth(260);
        pickBox.addView(label);

        // With no characters there is no spinner; character stays "", so every page edits the
        // shared lists.
        if (chars.isEmpty()) {
            pickBox.addView(label("None yet: have the overlay running while you log in " +
                    "(or go back to character select and in) once per character.", 13, DIM),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return;
        }
        Spinner spinner = new Spinner(this);
        // "All characters" is appended last, so its position equals chars.size(); both the
        // starting selection and the listener rely on that.
        List<String> withAll = new ArrayList<>(chars);
        withAll.add("All characters");
        spinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, withAll) {
            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                // Styles only the closed spinner's text; the dropdown rows keep the stock look.
                TextView v = (TextView) super.getView(position, convert, parent);
                v.setTextColor(GOLD);
                v.setTypeface(brawler);
                v.setTextSize(16);
                return v;
            }
        });
        int start = character.isEmpty() ? chars.size() : chars.indexOf(character);
        // Set before the listener is attached; a Spinner may still report its first selection
        // after layout, and the equality check in the listener turns that into a no-op.
        spinner.setSelection(start, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position past the character names means All; the page and preview are
                // rebuilt only when the selection really changes.
                String next = position < chars.size() ? chars.get(position) : "";
                if (!next.equals(character)) {
                    character = next;
                    fillPage();
                    refresh();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        pickBox.addView(spinner,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    // ── the panel tabs ─────────────────────────────────────────────────────────────────────────

    private static final String[][] PANELS = {
            {"buffs", "Buffs", "Your own buffs as countdowns. They turn red in their last 5 seconds, and show DOWN when they're gone."},
            {"target", "Debuffs on target", "Your debuffs and DoTs on your target, with warnings when someone overcasts one or it runs out."},
            {"ready", "Cooldowns", "A READY light for the skills you pick."},
            {"damage", "Damage feed", "Your hits, misses and DoT totals, rising and fading out."},
            {"dps", "DPS", "Your DPS on the mob you're fighting."},
            {"summary", "Kill summary", "The full breakdown after every kill: DPS, skills, resists lowered."},
            {"mobinfo", "Target card", "Live stats of your target while you hold its HP bar."},
    };

    /**
     * Separator inside "skill  →  status" rows; the spaces are part of it, so building rows and
     * splitting them must both use this constant.
     */
    private static final String ARROW = "  →  ";

    /** Labels for OverlayView.SOUND_MODES, in the same order. */
    private static final String[] SOUND_NAMES = {
            "No sound", "Beep when it runs out", "Warning, last 5 seconds",
            "Warning + beep when it runs out"};
    /**
     * Short forms shown under each list row, in the same order as SOUND_NAMES, so one mode index
     * selects both.
     */
    private static final String[] SOUND_SHORT = {
            "no sound", "beep at end", "warning", "warning + beep"};
    /**
     * Short forms for the cooldown list, where the end of the timer means the skill is ready.
     */
    private static final String[] SOUND_SHORT_READY = {
            "no sound", "beep when ready", "warning", "warning + beep"};

    /**
     * Full dialog labels for the cooldown list, in SOUND_MODES order like SOUND_NAMES.
     */
    private static final String[] SOUND_NAMES_READY = {
            "No sound", "Beep when ready", "Warning, 5 seconds before",
            "Warning + beep when ready"};

    /**
     * One tab per PANELS row, lit when it is the current panel; a click changes panel, rebuilds
     * the bar to move the highlight, rebuilds the page and re-renders.
     */
    private void fillPanelBar() {
        panelBar.removeAllViews();
        for (String[] info : PANELS) {
            Button b = lit(info[1], info[0].equals(panel));
            b.setOnClickListener(v -> {
                panel = info[0];
                fillPanelBar();
                fillPage();
                refresh();
            });
            panelBar.addView(b);
        }
    }

    /**
     * Everything is removed and rebuilt on each call, so every listener built here captures the
     * current panel and character. Panel-specific editors come first, then the look controls
     * shared by all panels.
     */
    private void fillPage() {
        page.removeAllViews();
        String[] info = null;
        for (String[] p : PANELS)
            if (p[0].equals(panel))
                info = p;
        page.addView(label(info[1], 20, GOLD));
        page.addView(label(info[2], 13, DIM));

        if (panel.equals("buffs")) {
            // Only the buff list gets ▲ ▼ reordering (reorder is true).
            listEditor("buffs", "BUFFS", "Add a buff by name", effectNames, true,
                    null, null, null);
            page.addView(label("Tip: 'A|B' makes either one count (like Fire Attunement|Ice Attunement).",
                    12, DIM));
        }
        if (panel.equals("target")) {
            // Own debuffs are per-character (picked up once cast); the watch list is for
            // debuffs shown whoever casts them.
            List<String> hidden = OverlayView.list(prefs, "debuffs.hide." + character);
            // Auto entries are the status names of ids recorded under debuffs.known.<character>,
            // minus hidden names, without duplicates and sorted; ids that are not numbers are
            // skipped. In All mode the list stays empty.
            List<String> autoNames = new ArrayList<>();
            if (!all()) // ALL has no cast history to pick up from
                for (String id : OverlayView.list(prefs, "debuffs.known." + character))
                    try {
                        String name = Data.status(Integer.parseInt(id));
                        if (!hidden.contains(name) && !autoNames.contains(name))
                            autoNames.add(name);
                    } catch (NumberFormatException ignored) {
                    }
            Collections.sort(autoNames);
            // The hide key exists only per character, so removing an auto entry hides it for that
            // character; All mode has no auto entries to hide.
            listEditor("debuffs.watch", "DEBUFFS", "Show a debuff, whoever casts it",
                    effectNames, false, autoNames,
                    all() ? null : "debuffs.hide." + character, null);
            page.addView(label("Your own debuffs show up by themselves once you've used them " +
                    "(marked yours); remove any you don't want. Add others to see them whoever " +
                    "cast them, so you can time your own.", 12, DIM));
            page.addView(heading("OTHER PLAYERS' DEBUFFS"));
            // Index 1 stores debuffs.all as true; the stored boolean picks which button starts
            // lit.
            page.addView(choice("Show", new String[]{"Only the ones listed",
                            "All that lower its stats"}, prefs.getBoolean("debuffs.all", false) ? 1 : 0,
                    i -> {
                        prefs.edit().putBoolean("debuffs.all", i == 1).apply();
                        refresh();
                    }));
            page.addView(label("All: every lure and armour debuff on your target, whoever " +
                    "cast it, with its time left. Everything else on it is on the target card " +
                    "(hold the mob's HP bar, or hold the Codex button).", 12, DIM));
        }
        if (panel.equals("summary")) {
            page.addView(heading("WHEN IT SHOWS"));
            // The stored value lights the nearest option, so values outside the table still select
            // something.
            float[] stays = {5, 10, 20, 40};
            float[] fights = {0, 10, 30, 60};
            // E.g. a stored 15 lies 5 from both 10 and 20; nearest keeps the earlier index, so
            // "10s" lights.
            page.addView(choice("Stays for",
                    new String[]{"5s", "10s", "20s", "40s"},
                    nearest(stays, prefs.getFloat("summary.seconds", 10)),
                    i -> prefs.edit().putFloat("summary.seconds", stays[i]).apply()));
            // With nothing stored, minfight reads as 0, which lights "Any".
            page.addView(choice("Fights from",
                    new String[]{"Any", "10s", "30s", "1 min"},
                    nearest(fights, prefs.getFloat("minfight", 0)),
                    i -> prefs.edit().putFloat("minfight", fights[i]).apply()));
            page.addView(label("Shorter fights get no summary and aren't saved to Fight history.",
                    12, DIM));
        }
        if (panel.equals("ready")) {
            // Default cooldown list for a character with no own list, as the overlay builds it:
            // the shared "ready" entries in their order, then this character's used skills with a
            // recharge of 30 or more, sorted, minus the names in ready.hide.
            Supplier<List<String>> cooldowns = () -> OverlayView.readyList(prefs, character);
            // The supplier is passed only for a single character; All mode falls back to the
            // stored shared list.
            listEditor("ready", "COOLDOWNS", "Add a skill by name", skillNames, false,
                    null, null, all() ? null : cooldowns);
            page.addView(label("A READY light when each comes off cooldown; soonest ready shows first.",
                    12, DIM));
        }

        page.addView(heading("HOW IT LOOKS"));
        // Writes hidden.<panel>; index 1 means hidden.
        page.addView(choice("Panel", new String[]{"Shown", "Hidden"},
                prefs.getBoolean("hidden." + panel, false) ? 1 : 0,
                i -> {
                    prefs.edit().putBoolean("hidden." + panel, i == 1).apply();
                    refresh();
                }));
        // Text scale is kept per panel under scale.<panel>; icon scale only for the panels that
        // show icons.
        page.addView(stepper("Text size", "scale." + panel));
        if (panel.equals("buffs") || panel.equals("target") || panel.equals("ready")
                || panel.equals("damage"))
            page.addView(stepper("Icon size", "iconscale." + panel));
        // For the three list panels the growth direction goes through setGrowsUp, which also moves
        // the stored position.
        if (panel.equals("buffs") || panel.equals("target") || panel.equals("ready")) {
            // Growing UP keeps the bottom edge fixed.
            page.addView(choice("New lines", new String[]{"Below", "On top"},
                    prefs.getBoolean("up." + panel, false) ? 1 : 0,
                    i -> setGrowsUp(panel, i == 1)));
            page.addView(label("On top: the bottom stays put, e.g. lined up with the mob's HP bar.",
                    12, DIM));
        }
        page.addView(heading("ALL PANELS"));
        // Index 0 stores names as true; with nothing stored, names count as on.
        page.addView(choice("Names", new String[]{"Icons and names", "Icons only"},
                prefs.getBoolean("names", true) ? 0 : 1,
                i -> {
                    prefs.edit().putBoolean("names", i == 0).apply();
                    refresh();
                }));
        // Overall scale under the single key "size", with the same 0.5 to 2.5 range as the other
        // steppers.
        page.addView(stepper("Everything", "size"));
    }

    /**
     * Returns the index of the option closest to value; the strict comparison lets the earlier
     * option win ties.
     */
    private static int nearest(float[] options, float value) {
        int best = 0;
        for (int i = 1; i < options.length; i++)
            if (Math.abs(options[i] - value) < Math.abs(options[best] - value))
                best = i;
        return best;
    }

    /** Flip a panel's growth direction, shifting its stored position by its last height so it
     * stays in place on screen. */
    private void setGrowsUp(String name, boolean up) {
        // Nothing changes, the position included, when the panel already grows this way.
        if (prefs.getBoolean("up." + name, false) == up)
            return;
        float x = 0, y = 0;
        // The position is stored as "x,y" text; y moves by the panel's last recorded height, in
        // the same units as y, and is clamped to 0..1. E.g. y 0.40 with height 0.15 becomes 0.55
        // when switching to up, and 0.25 when switching back.
        String pos = prefs.getString("panel." + name, null);
        Float h = OverlayView.lastHeight.get(name);
        if (pos != null && h != null)
            try {
                String[] parts = pos.split(",");
                x = Float.parseFloat(parts[0]);
                y = Float.parseFloat(parts[1])
                        + (up ? h : -h); // bottom moves by the height just lost/gained
                y = Math.max(0, Math.min(1, y));
                // Locale.US keeps a dot as the decimal mark so Float.parseFloat can read the value
                // back; four decimals are kept.
                prefs.edit()
                        .putString("panel." + name, String.format(Locale.US, "%.4f,%.4f", x, y))
                        .apply();
            } catch (Exception ignored) {
            }
        // The flag is saved even when the position was missing or could not be parsed and so
        // stayed put.
        prefs.edit().putBoolean("up." + name, up).apply();
        refresh();
    }

    /** Editor for one named list, per character or shared by all.
     * @param reorder      show up/down buttons to reorder the entries
     * @param auto         extra entries shown though not in the stored list
     * @param hideKey      removing an auto entry hides it under that key
     * @param defaultsSrc  supplies the list while nothing is stored yet */
    private void listEditor(String key, String title, String hint, List<String> options,
                            boolean reorder, List<String> auto, String hideKey, Supplier<List<String>> defaultsSrc) {
        // ready switches the sound labels to the cooldown wording.
        boolean ready = key.equals("ready");
        // Shared lists use the bare key; a character's own list uses key.<name>, e.g.
        // "buffs.<name>".
        String storeKey = all() ? key : key + "." + who();
        String sndPrefix = who();
        // A character without its own list reads the shared key; only buffs has a built-in
        // default, the overlay's OverlayView.BUFFS, which sample() uses too.
        String defaults = key.equals("buffs") ? OverlayView.BUFFS : "";
        // Resolved afresh on every use: the character's stored list, else defaultsSrc, else the
        // shared list with its default. Each edit reads src, changes it and saves under storeKey,
        // so the first change copies the fallback into the character's own list.
        Supplier<List<String>> src = () ->
                prefs.contains(storeKey) ? OverlayView.list(prefs, storeKey)
                        : (defaultsSrc != null ? defaultsSrc.get()
                        : OverlayView.list(prefs, key, defaults));
        page.addView(heading(title + (all() ? ", ALL CHARACTERS"
                : " FOR " + who().toUpperCase(Locale.ROOT))));
        if (all())
            page.addView(label("Used by every character that has no list of its own.", 12, DIM));
        else if (!prefs.contains(storeKey)) {
            // Shown only while this character has no list of its own.
            page.addView(label(defaultsSrc != null
                            ? "The All characters list plus this character's 30s+ cooldowns, until you change something here."
                            : "Same as All characters until you change something here.", 12, DIM));
        } else {
            Button reset = small("Use the All characters list again");
            // After confirmation storeKey is removed, so src falls back again and the page is
            // rebuilt.
            reset.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setMessage("Forget " + character + "'s own list and use the All characters one?")
                    .setPositiveButton("OK", (dialog, which) -> {
                        prefs.edit().remove(storeKey).apply();
                        fillPage();
                        refresh();
                    }).setNegativeButton("Cancel", null).show());
            page.addView(reset);
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box);
        // Held in an array so the listeners inside the rows can call redraw on itself after an
        // edit.
        Runnable[] redraw = new Runnable[1];
        redraw[0] = () -> {
            box.removeAllViews();
            List<String> list = src.get();
            // Stored entries come first and auto entries follow, so a stored entry's row index
            // equals its index in src.
            List<String> shown = new ArrayList<>(list);
            if (auto != null)
                for (String a : auto)
                    if (!shown.contains(a))
                        shown.add(a);
            for (int i = 0; i < shown.size(); i++) {
                String name = shown.get(i);
                boolean fromGame = !list.contains(name); // auto entry, not in the stored list
                LinearLayout r = new LinearLayout(this);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setBackgroundColor(i % 2 == 0 ? FIELD : BG);
                r.setPadding(16, 4, 4, 4);
                LinearLayout texts = new LinearLayout(this);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.addView(label(name.replace("|", " / "), 15, CREAM));
                // Looks up the entry's current sound mode among SOUND_MODES; a mode not found
                // gives -1, which Math.max turns into the first label.
                int modeIdx = Arrays.asList(OverlayView.SOUND_MODES)
                        .indexOf(OverlayView.soundMode(prefs, sndPrefix, name, ready));
                TextView sub = label((fromGame ? "yours · " : "")
                        + (ready ? SOUND_SHORT_READY : SOUND_SHORT)[Math.max(0, modeIdx)], 12, DIM);
                sub.setPadding(0, 0, 0, 6);
                texts.addView(sub);
                r.addView(texts,
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Per-entry alarm sound.
                Button sound = small("Sound");
                sound.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setTitle(name)
                        .setSingleChoiceItems(ready ? SOUND_NAMES_READY : SOUND_NAMES, Math.max(0, modeIdx),
                                (dialog, which) -> {
                                    // Saves the SOUND_MODES string at the picked index under
                                    // snd.<character>.<name>, or snd.<name> in All mode, so every
                                    // label array must stay in SOUND_MODES order.
                                    prefs.edit()
                                            .putString(sndPrefix != null ? "snd." + sndPrefix + "." + name : "snd." + name,
                                                    OverlayView.SOUND_MODES[which]).apply();
                                    dialog.dismiss();
                                    redraw[0].run();
                                }).show());
                r.addView(sound);
                // Only stored entries can move, since auto entries have no place in the stored
                // list.
                if (reorder && !fromGame) {
                    Button up = small("▲"), down = small("▼");
                    int index = i;
                    up.setOnClickListener(v -> {
                        List<String> l = src.get();
                        // E.g. ▲ on index 2 swaps entries 1 and 2 and saves; ▲ on the top entry
                        // does nothing.
                        if (index > 0) {
                            Collections.swap(l, index, index - 1);
                            save(storeKey, l);
                            redraw[0].run();
                        }
                    });
                    down.setOnClickListener(v -> {
                        List<String> l = src.get();
                        if (index < l.size() - 1) {
                            Collections.swap(l, index, index + 1);
                            save(storeKey, l);
                            redraw[0].run();
                        }
                    });
                    r.addView(up);
                    r.addView(down);
                }
                Button x = small("✕");
                // For an auto entry with a hide key, the name is added to the hide list and
                // dropped from auto, so the next redraw leaves it out. The name is then removed
                // from the stored list, which is saved only if it held the name.
                x.setOnClickListener(v -> {
                    if (auto != null && auto.contains(name) && hideKey != null) {
                        List<String> hidden = OverlayView.list(prefs, hideKey);
                        if (!hidden.contains(name))
                            hidden.add(name);
                        prefs.edit().putString(hideKey, String.join(";", hidden)).apply();
                        auto.remove(name);
                    }
                    List<String> l = src.get();
                    if (l.remove(name))
                        save(storeKey, l);
                    redraw[0].run();
                });
                r.addView(x);
                box.addView(r);
            }
            // Re-renders the preview after every list change, including the first draw.
            refresh();
        };
        redraw[0].run();
        // A name picked here is taken off the hide list, then appended and saved if it is not
        // already listed.
        page.addView(adder(hint, options, name -> {
            if (hideKey != null) { // un-hide it
                List<String> hidden = OverlayView.list(prefs, hideKey);
                if (hidden.remove(name))
                    prefs.edit().putString(hideKey, String.join(";", hidden)).apply();
            }
            List<String> l = src.get();
            if (!l.contains(name)) {
                l.add(name);
                save(storeKey, l);
            }
            redraw[0].run();
        }));
    }

    /**
     * Stores the list as one ";"-joined string under key.
     */
    private void save(String key, List<String> list) {
        prefs.edit().putString(key, String.join(";", list)).apply();
    }

    /**
     * Renders sample() at 16:9, as wide as the preview allows but at most half the display height
     * tall. E.g. width 1000 on a 1600-pixel-high display: 1600 / 2 * 16 / 9 = 1422, so screenW is
     * 1000 and the bitmap is 1000 × 562.
     */
    private void refresh() {
        int w = preview.getWidth() - preview.getPaddingLeft() - preview.getPaddingRight();
        if (w <= 0)
            return;
        // The preview is a 16:9 screen, at most half the display height tall.
        int screenW = Math.min(w, getResources().getDisplayMetrics().heightPixels / 2 * 16 / 9);
        // The old bitmap is kept aside and recycled only after the view holds the new one.
        Bitmap old = preview.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : null;
        preview.setImageBitmap(OverlayView.preview(this, sample(), screenW, screenW * 9 / 16,
                panel));
        // Keep the view's height in step with the bitmap.
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // The padding is added back, since the layout height covers the view's padding as well as
        // the bitmap.
        int h = screenW * 9 / 16 + preview.getPaddingTop() + preview.getPaddingBottom();
        if (lp.height != h) {
            lp.height = h;
            preview.setLayoutParams(lp);
        }
        if (old != null)
            old.recycle(); // free the previous preview bitmap
    }

    /**
     * Unknown skills count as 0 seconds, so they never join the long-cooldown set.
     */
    private static double recharge(int skillId) {
        Double r = Data.recharge.get(skillId);
        return r == null ? 0 : r;
    }

    /** Sample state for the preview: buffs, cooldowns, debuffs on a target, hits, a DoT and a
     * fight. */
    private Decoder.Toon sample() {
        // Builds a fake character state: entity 1 is the player and entity 2 the target, and the
        // status, fight and debuff entries below all use 2.
        double now = CodexVpn.now();
        String who = who(); // null = ALL: show the shared default list
        Decoder.Toon t = new Decoder.Toon();
        t.me = 1;
        t.target = 2;
        t.lastAction = now;
        t.name = who;
        // Durations repeat every five resolved buffs, and the fifth gets no timer, only a seen
        // mark; e.g. the six default buffs get 94, 41, 12, 3.6, none and 94 seconds.
        double[] durations = {94, 41, 12, 3.6, -1};
        int n = 0;
        for (String entry : OverlayView.list(prefs, OverlayView.listKey(prefs, "buffs", who),
                OverlayView.BUFFS)) {
            Integer id = null;
            // For an "A|B" entry the first alternative known to statusByName is used; entries with
            // no known name are skipped without advancing n.
            for (String alt : entry.split("\\|"))
                if ((id = Data.statusByName.get(alt.trim().toLowerCase(Locale.ROOT))) != null)
                    break;
            if (id == null)
                continue;
            t.seenBuffs.add(id);
            if (durations[n % 5] > 0)
                t.buffs.put(id, now + durations[n % 5]);
            n++;
        }
        List<Integer> known = new ArrayList<>();
        // Skills this character has used, or every character's in ALL mode.
        List<String> lists = new ArrayList<>();
        // One character's recorded skills, or every character's in All mode.
        if (who != null)
            lists.add("skills." + who);
        else
            for (String other : OverlayView.list(prefs, "characters"))
                lists.add("skills." + other);
        for (String list : lists)
            for (String s : OverlayView.list(prefs, list))
                try {
                    int id = Integer.parseInt(s);
                    // known keeps first-seen order and only ids that have a skill name; names from
                    // the cooldown list are appended afterwards.
                    if (!known.contains(id) && Data.skillName.containsKey(id))
                        known.add(id);
                } catch (NumberFormatException ignored) {
                }
        for (String name : OverlayView.list(prefs, OverlayView.listKey(prefs, "ready", who))) {
            Integer id = Data.skillByName.get(name.toLowerCase(Locale.ROOT));
            if (id != null && !known.contains(id))
                known.add(id);
        }
        int k = 0;
        for (int id : known) {
            t.known.add(id);
            if (recharge(id) >= 30)
                t.longSkills.add(id);
            // Every third skill starting with the second (k = 1, 4, 7) is still 23 seconds from
            // ready; the others became ready 10 seconds ago.
            t.readyAt.put(id, k++ % 3 == 1 ? now + 23 : now - 10); // a couple still counting
        }
        // In All mode nothing is hidden and mine stays empty, because hidden and known debuffs are
        // stored per character.
        List<String> myHidden = who != null ? OverlayView.list(prefs, "debuffs.hide." + who)
                : new ArrayList<String>(); // ALL mode: hiding is per character, not global
        List<Integer> mine = new ArrayList<>();
        if (who != null)
            for (String s : OverlayView.list(prefs, "debuffs.known." + who))
                try {
                    int id = Integer.parseInt(s);
                    if (!mine.contains(id) && !myHidden.contains(Data.status(id)))
                        mine.add(id);
                } catch (NumberFormatException ignored) {
                }
        int i = 0;
        for (int id : mine) { // YOUR own debuffs on the target, timers running
            Decoder.Mine m = new Decoder.Mine();
            m.a = 1;
            m.m = 1;
            m.level = 1;
            // i++ is compared before i*9 sees the increment: the first debuff gets 23 seconds, the
            // second 3.5, the third 41, the fourth 50.
            m.expiry = now + (i++ == 1 ? 3.5 : i * 9 + 14); // one about to run out
            t.mine.put(Decoder.key(2, id), m);
        }
        List<Decoder.Status> others = new ArrayList<>();
        i = 0;
        for (String name : OverlayView.list(prefs, OverlayView.listKey(prefs, "debuffs.watch", who))) {
            Integer id = Data.statusByName.get(name.toLowerCase(Locale.ROOT));
            if (id == null)
                continue;
            Decoder.Status s = new Decoder.Status();
            s.id = id;
            s.level = 1;
            // Gives 26, 4, 40, 47, 4 seconds for the first five watched debuffs.
            s.secs = i % 3 == 1 ? 4 : i * 7 + 26; // one about to run out
            i++;
            others.add(s);
        }
        // Stamped now, so the listed durations count down from the moment of rendering.
        t.entStatus.put(2L, others);
        t.entStatusAt.put(2L, now);
        // Either name may be missing from the data, in which case the fire bolt hit or the
        // frostbite DoT is left out.
        Integer bolt = Data.skillByName.get("fire bolt"), frost = Data.statusByName.get("frostbite");
        // Plain hits carry an empty name, icon -1 and kind 0; only the named skill hit uses kind 1
        // with its name and tile.
        t.hits.add(hit(now - 4.2, "", -1, 2875, 0, false));
        t.hits.add(hit(now - 3.1, "", -1, 3140, 0, false));
        if (bolt != null)
            t.hits.add(hit(now - 2.2, Data.skill(bolt), Data.skillTile(bolt), 6120, 1, false));
        t.hits.add(hit(now - 1.0, "", -1, 5980, 0, true)); // a crit
        if (frost != null) {
            // A DoT that started 6 seconds ago, last ticked half a second ago, and totals 2160
            // over 3 ticks.
            Decoder.Dot dot = new Decoder.Dot();
            dot.first = now - 6;
            dot.last = now - 0.5;
            dot.name = Data.status(frost);
            dot.icon = Data.statusTile(frost);
            dot.total = 2160;
            dot.ticks = 3;
            t.dots.put(Decoder.key(2, frost), dot);
        }
        // A fight on the target that began 25 seconds ago, with this character's last action now
        // and 90000 damage in total.
        Decoder.Fight fight = new Decoder.Fight();
        fight.ent = 2;
        fight.start = now - 25;
        fight.myLast = now;
        fight.mine = 90000; // → a DPS line
        t.fights.put(2L, fight);
        return t;
    }

    /**
     * Fills a Decoder.Hit from its arguments.
     */
    private static Decoder.Hit hit(double t, String name, int icon, int damage, int kind, boolean crit) {
        Decoder.Hit h = new Decoder.Hit();
        h.t = t;
        h.name = name;
        h.icon = icon;
        h.damage = damage;
        h.kind = kind;
        h.crit = crit;
        return h;
    }
}
