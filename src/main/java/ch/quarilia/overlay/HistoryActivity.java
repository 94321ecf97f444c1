/*
 * Lists saved fights, filters them by text and minimum power, and shows one fight's rendered
 * summary with export, rename and delete actions. onCreate loads the history once into all, newest
 * first, and records each fight's key in loaded. apply rebuilds shown from all and refreshes the
 * adapter. The list screen is built once and reused, while showFight builds a new detail screen
 * each time. Edits change all in memory, and store merges them into whatever is on disk at that
 * moment, so fights the overlay appended meanwhile are kept.
 */
package ch.quarilia.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fight history. Saved fights with search and power filter; tap one to see its
 * summary, saveable as an image.
 */
public final class HistoryActivity extends Activity {
    private static final int BG = Color.rgb(28, 22, 15);
    private static final int GOLD = Color.rgb(236, 184, 92);
    private static final int CREAM = Color.rgb(244, 234, 210);
    private static final int DIM = Color.rgb(172, 156, 128);

    /**
     * Every fight read at start-up, newest first. Renames edit its objects and deletes remove from
     * it; store treats it as this screen's version of the history.
     */
    private final List<Decoder.Summary> all = new ArrayList<>();
    /**
     * The filtered subset of all that the adapter draws. List positions index into this list, not
     * into all.
     */
    private final List<Decoder.Summary> shown = new ArrayList<>();
    private final SimpleDateFormat when = new SimpleDateFormat("MMM d, HH:mm", Locale.US);
    private Typeface brawler;
    private static final String[] FILTERS = {"All", "Power 5+", "Bosses (6)"};
    /**
     * Parallel to FILTERS, and filter indexes both arrays. For example, filter 1 hides every fight
     * whose power is below 5.
     */
    private static final int[] MIN_POWER = {0, 5, 6};
    private int filter = 0;
    private final Button[] filterButtons = new Button[FILTERS.length];
    private BaseAdapter adapter;
    private EditText search;
    private TextView empty;
    /** The list screen is kept around so Back returns to it as it was. */
    private View list;
    /** Keys of the fights that were on disk when the viewer opened, so a deleted one doesn't come back. */
    private final Set<String> loaded = new HashSet<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Data.load(this);
        brawler = Typeface.createFromAsset(getAssets(), "Brawler-Regular.ttf");
        all.addAll(History.load(this));
        // Builds the same start-time/name key that store uses to match in-memory fights against
        // disk lines.
        for (Decoder.Summary d : all) loaded.add(d.t + "/" + d.name);
        // History keeps the oldest first because append adds at the end, so reversing puts the
        // newest at the top.
        Collections.reverse(all); // newest first
        showList();
    }

    private TextView label(String text, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(brawler);
        return t;
    }

    private void showList() {
        // Back from a fight reuses the views built the first time, which keeps the search text and
        // filter, and apply refreshes the rows after any rename or delete.
        if (list != null) { setContentView(list); apply(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 48, 36, 24);
        root.setBackgroundColor(BG);
        root.addView(label("Fight history", 24, GOLD));
        search = new EditText(this);
        search.setHint("Search by mob or the name you gave it");
        search.setSingleLine(true);
        search.setTextColor(CREAM);
        search.setHintTextColor(DIM);
        search.setTypeface(brawler);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            // Every keystroke re-runs the filter over all.
            public void onTextChanged(CharSequence a, int b, int c, int d) { apply(); }
            public void afterTextChanged(Editable e) {}
        });
        root.addView(search);
        LinearLayout filterRow = new LinearLayout(this);
        for (int i = 0; i < FILTERS.length; i++) {
            final int j = i;
            Button b = new Button(this);
            b.setText(FILTERS[i]);
            b.setAllCaps(false);
            // j holds a per-iteration copy of the index for the lambda, since i itself changes.
            b.setOnClickListener(v -> { filter = j; apply(); });
            // Width 0 with weight 1 splits the row evenly among the three buttons.
            filterRow.addView(b,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            filterButtons[i] = b;
        }
        root.addView(filterRow);
        empty = label("", 15, DIM);
        empty.setPadding(0, 24, 0, 0);
        root.addView(empty);

        ListView lv = new ListView(this);
        adapter = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int p) { return shown.get(p); }
            public long getItemId(int p) { return p; }
            // Builds a new row on every call and never reuses cv.
            public View getView(int p, View cv, ViewGroup parent) {
                Decoder.Summary s = shown.get(p);
                LinearLayout row = new LinearLayout(HistoryActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(8, 18, 8, 18);
                // Power 6 or more, the same threshold as the Bosses filter, draws the name in
                // gold.
                int pw = Data.powerOf(s);
                TextView name = label((s.label != null ? s.label + "  \u00B7  " : "") + s.name
                        + (s.level > 0 ? " (" + s.level + ")" : "")
                        + (pw > 0 ? "   " + stars(pw) : ""), 17, pw >= 6 ? GOLD : CREAM);
                // t is in seconds and is multiplied into milliseconds for Date. DPS divides own
                // damage by secs; for example, 12000 damage over 40 seconds shows 300 DPS.
                TextView meta = label(when.format(new Date((long) (s.t * 1000)))
                        + (s.who != null && !s.who.isEmpty() ? "  \u00B7  " + s.who : "")
                        + "  \u00B7  " + num(s.mine / s.secs) + " DPS  \u00B7  " + num(s.mine)
                        + " damage  \u00B7  " + (s.died ? "killed in " : "left after ") + Decoder.dur(s.whole()), 13, DIM);
                row.addView(name);
                row.addView(meta);
                return row;
            }
        };
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((parent, v, pos, id) -> showFight(shown.get(pos)));
        // Height 0 with weight 1 lets the list fill whatever height the header rows leave.
        root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list = root;
        setContentView(root);
        apply();
    }

    private void apply() {
        // Matching is case-insensitive and looks for the query as a substring of either the mob
        // name or the user's label.
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Decoder.Summary s : all) {
            if (!q.isEmpty() && !s.name.toLowerCase(Locale.ROOT).contains(q)
                    && (s.label == null || !s.label.toLowerCase(Locale.ROOT).contains(q))) continue;
            if (Data.powerOf(s) < MIN_POWER[filter]) continue;
            shown.add(s);
        }
        // The active filter button is drawn fully opaque and the others faded.
        for (int i = 0; i < filterButtons.length; i++)
            filterButtons[i].setAlpha(i == filter ? 1f : .55f);
        // Tells an empty history apart from a filter that matches nothing; otherwise it shows the
        // count, with singular and plural handled.
        empty.setText(all.isEmpty() ? "No fights yet. They're saved here after each kill while the overlay runs."
                : shown.isEmpty() ? "No fights match." : shown.size() + " fight" + (shown.size() == 1 ? "" : "s"));
        adapter.notifyDataSetChanged();
    }

    private void showFight(Decoder.Summary s) {
        // Rendered once per opening and shared by the on-screen image and the Save button, so both
        // show the same picture.
        Bitmap bmp = OverlayView.summaryImage(this, s);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(24, 36, 24, 36);
        root.setBackgroundColor(BG);
        LinearLayout buttons = new LinearLayout(this);
        Button back = new Button(this);
        Button save = new Button(this);
        Button copy = new Button(this);
        Button rename = new Button(this);
        Button del = new Button(this);
        back.setText("Back");
        save.setText("Save image");
        copy.setText("Copy resists");
        rename.setText("Rename");
        del.setText("Delete");
        for (Button b : new Button[]{back, save, copy, rename, del}) {
            b.setAllCaps(false);
            b.setMinWidth(0); b.setMinimumWidth(0);
        }
        back.setOnClickListener(v -> showList());
        save.setOnClickListener(v -> Toast.makeText(this, History.saveImage(this, bmp, s.name), Toast.LENGTH_LONG).show());
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("resists", History.builderText(s)));
            Toast.makeText(this, "Resists copied. Paste them in the Damage Builder's Boss Setup on the-codex.ch.", Toast.LENGTH_LONG).show();
        });
        rename.setOnClickListener(v -> {
            EditText e = new EditText(this);
            e.setSingleLine(true);
            e.setText(s.label != null ? s.label : "");
            e.setHint(s.name);
            new AlertDialog.Builder(this)
                .setTitle("Name this fight")
                .setView(e)
                .setPositiveButton("OK", (d, w) -> {
                    String t = e.getText().toString().trim();
                    // A blank entry clears the label back to null, which toJson then leaves out of
                    // the line.
                    s.label = t.isEmpty() ? null : t;
                    store();
                    // Rebuilds the detail screen so the rendered image picks up the new label.
                    showFight(s);
                })
                .setNegativeButton("Cancel", null).show();
        });
        del.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setMessage("Delete this fight? It can't be brought back.")
            .setPositiveButton("Delete", (d, w) -> {
                // Removes the fight from memory. Because its key is in loaded, store then drops it
                // from disk too.
                all.remove(s);
                store();
                showList();
                apply();
            })
            .setNegativeButton("Cancel", null).show());
        for (Button b : new Button[]{back, save, copy, rename, del}) buttons.addView(b);
        // The button row scrolls sideways
        HorizontalScrollView bs = new HorizontalScrollView(this);
        bs.addView(buttons);
        root.addView(bs);
        // melee is -1 for fights saved without hit counts, so this line appears only for fights
        // that recorded them.
        if (s.melee >= 0) {
            // Hit counts and the killing blow, to compare against the leaderboard
            String blow = s.killingBlow < 0 ? ", killing blow not yours"
                    : ", your killing blow " + num(s.killingBlow)
                    + (s.overkill >= 0 ? ", of which " + num(s.overkill) + " past its last HP"
                    + " (the leaderboard likely credits "
                    + num(s.mine - s.overkill) + ")" : "");
            TextView lb = label("For the leaderboard: " + s.melee + " melee hits, "
                    + s.skillHits + " skill hits" + blow, 13, DIM);
            lb.setPadding(0, 12, 0, 12);
            root.addView(lb);
        }
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        iv.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 48);
        root.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(BG);
        sc.addView(root);
        setContentView(sc);
    }

    /**
     * Merges this viewer's edits with what's on disk now, so fights appended
     * meanwhile are kept and fights deleted here stay deleted.
     */
    private void store() {
        // Indexes the in-memory fights by key. Renames edit these same objects, so their labels
        // replace the disk copies.
        Map<String, Decoder.Summary> mine = new HashMap<>();
        for (Decoder.Summary x : all) mine.put(x.t + "/" + x.name, x);
        List<Decoder.Summary> merged = new ArrayList<>();
        // The lock append and save take is held from the read to the save, so no append falls
        // between them.
        synchronized (History.class) {
            // Re-reads the file now, picking up lines the overlay appended and applying the KEEP trim.
            for (Decoder.Summary disk : History.load(this)) {
                String k = disk.t + "/" + disk.name;
                if (mine.containsKey(k)) merged.add(mine.get(k));
                else if (!loaded.contains(k)) merged.add(disk); // new on disk: keep it
                // else: loaded before and deleted here: it stays deleted
            }
            // The merged list follows disk order, which is oldest first, matching how append
            // builds the file.
            History.save(this, merged);
        }
    }

    @Override public void onBackPressed() {
        // The list view has no parent only while a fight is showing, so Back then returns to the
        // list instead of closing the screen.
        if (list != null && list.getParent() == null) showList();
        else super.onBackPressed();
    }

    /**
     * One star per power point; a power of 0 gives an empty string.
     */
    private static String stars(int p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p; i++) s.append('\u2605');
        return s.toString();
    }

    static String num(double v) {
        // Rounds to a whole number and groups thousands with dots. For example, 1234567.8 becomes
        // 1.234.568.
        return String.format(Locale.US, "%,.0f", v).replace(',', '.');
    }
}
