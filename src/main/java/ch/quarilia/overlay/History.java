/*
 * Persists fight summaries as one JSON object per line in a private app file, and turns them into
 * export text and PNG files. append adds one line without reading the file. load parses every line
 * and trims to the newest KEEP entries by calling save. save writes the newest KEEP entries to a
 * temporary file and renames it over the log. toJson and fromJson must stay in step, because each
 * key and array position written by one is read back by the other. append, load and save lock on
 * the class, so no append falls between load's read and its trim.
 */
package ch.quarilia.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved fights, one JSON summary per line, renderable as an image and
 * exportable as resist text.
 */
final class History {
    /**
     * Upper bound on stored fights. Both load and save keep the last KEEP entries, which are the
     * newest because append always adds at the end.
     */
    static final int KEEP = 2000;
    static File file(Context c) { return new File(c.getFilesDir(), "fights.jsonl"); }

    /** Unreadable lines are skipped; past KEEP the oldest are dropped and the file rewritten. */
    static synchronized List<Decoder.Summary> load(Context c) {
        List<Decoder.Summary> out = new ArrayList<>();
        try {
            // If the file is missing or unreadable, the outer catch leaves out empty, so a first
            // run returns an empty list.
            for (String line : Files.readAllLines(file(c).toPath(), StandardCharsets.UTF_8)) {
                // A line that fails to parse, for example one missing a required key, costs only
                // that fight; the other lines still load.
                try { out.add(fromJson(new JSONObject(line))); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        if (out.size() <= KEEP) return out;
        // Copies the tail so the returned list is independent of out. For example, 2005 entries
        // keep indices 5 to 2004, dropping the five oldest.
        List<Decoder.Summary> kept = new ArrayList<>(out.subList(out.size() - KEEP, out.size()));
        // The trim is written back here, so the file only shrinks when something loads it.
        save(c, kept);
        return kept;
    }

    static synchronized void append(Context c, Decoder.Summary s) {
        try {
            // CREATE together with APPEND makes the first call create the file. Any failure is
            // dropped silently, so callers never see an error.
            Files.write(file(c).toPath(), (toJson(s) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    /** Oldest beyond KEEP are dropped. */
    static synchronized void save(Context c, List<Decoder.Summary> all) {
        StringBuilder sb = new StringBuilder();
        try {
            // Math.max covers lists shorter than KEEP, which are kept whole. An empty list writes
            // an empty file.
            List<Decoder.Summary> keep = all.subList(Math.max(0, all.size() - KEEP), all.size());
            for (Decoder.Summary s : keep) sb.append(toJson(s)).append('\n');
            File tmp = new File(c.getFilesDir(), "fights.tmp");
            // The full text goes to a temporary file first, so a write that fails midway leaves
            // the existing log untouched.
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            // If renaming over the log fails, the same text is written straight into the log
            // instead.
            if (!tmp.renameTo(file(c)))
                Files.write(file(c).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** "The Codex resists v1 | Stygian Golem | Piercing 47 | Slashing 50 | Crushing 55 |
     *  Heat 0 | Cold 0 | Magic 0 | Defence 0 | Evasion 0": straight into the Builder. */
    static String builderText(Decoder.Summary s) {
        // Vertical bars are stripped from the mob name because they separate the fields of this
        // line.
        StringBuilder sb = new StringBuilder("The Codex resists v1 | ")
                .append(s.name.replace("|", ""));
        for (String st : new String[]{"Piercing", "Slashing", "Crushing", "Heat", "Cold",
                "Magic", "Defence", "Evasion"}) {
            // The inner loop keeps the last matching row and the last Physical row if the summary
            // holds more than one of either.
            Decoder.StatRow row = null, phys = null;
            for (Decoder.StatRow r : s.avg) {
                if (r.stat.equals(st)) row = r;
                if (r.stat.equals("Physical")) phys = r;
            }
            // a summary without the typed split still carries the physical change
            if (row == null && (st.equals("Piercing") || st.equals("Slashing")
                    || st.equals("Crushing"))) row = phys;
            // Only a decrease is reported, as its positive magnitude rounded; an increase or a
            // missing row gives 0. For example, change -47.4 writes 47 and change 3 writes 0.
            long v = row == null || row.change >= 0 ? 0 : Math.round(-row.change);
            sb.append(" | ").append(st).append(' ').append(v);
        }
        return sb.toString();
    }

    static String saveImage(Context c, Bitmap bmp, String name) {
        // Keeps only letters, digits, spaces, apostrophes and hyphens so the name fits in a file
        // name. A name made only of symbols leaves just "Codex", two spaces and the stamp.
        String clean = name.replaceAll("[^A-Za-z0-9 '-]", "").trim();
        // Hyphens take the place of colons so the time works in a file name. Two saves of the same
        // mob within one second get the same display name.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        String file = "Codex " + clean + " " + stamp + ".png";
        try {
            // On API 29 and later the image goes through MediaStore into the shared Pictures
            // folder under a relative path. Earlier versions write into the app's own external
            // pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, file);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Codex Overlay");
                Uri u = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // insert can return null. Every outcome here is reported as a message string for a
                // toast rather than as an exception.
                if (u == null) return "Couldn't save the picture.";
                try (OutputStream os = c.getContentResolver().openOutputStream(u)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                return "Saved to Pictures/Codex Overlay";
            } else {
                File dir = c.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File out = new File(dir, file);
                try (OutputStream os = new FileOutputStream(out)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                return "Saved to " + out.getPath();
            }
        } catch (Exception e) {
            // Any failure on either path becomes a user-facing message carrying the exception
            // text.
            return "Couldn't save the picture: " + e.getMessage();
        }
    }

    /**
     * Scalars go under short keys and lists go as positional arrays. Aggro entries are string,
     * int, long, boolean; skills are name, icon, casts, hits, landed, crits, damage; heals are
     * string, long, int; absorbed entries are string, long; stat sources are string, int, double,
     * double.
     */
    static JSONObject toJson(Decoder.Summary s) throws Exception {
        JSONObject o = new JSONObject();
        // org.json drops a key whose value is null, so a null label or who is simply absent from
        // the line, and fromJson turns the absence back into null.
        o.put("t", s.t).put("secs", s.secs).put("name", s.name).put("title", s.title)
         .put("level", s.level).put("died", s.died).put("mine", s.mine).put("all", s.all)
         .put("crit", s.critRate).put("peak", s.peakDps)
         .put("tpl", s.tpl)
         .put("healed", s.healed).put("who", s.who).put("whole", s.fightSecs)
         .put("label", s.label)
         .put("melee", s.melee).put("skillHits", s.skillHits)
         .put("blow", s.killingBlow).put("over", s.overkill);
        JSONArray aggro = new JSONArray();
        for (Object[] t : s.aggro)
            aggro.put(new JSONArray().put(t[0]).put(t[1]).put(t[2]).put(t[3]));
        o.put("aggro", aggro);
        JSONArray skills = new JSONArray();
        for (Decoder.SkillLine k : s.skills)
            skills.put(new JSONArray().put(k.name).put(k.icon).put(k.casts).put(k.hits)
                    .put(k.landed).put(k.crits).put(k.damage));
        o.put("skills", skills);
        JSONArray avg = new JSONArray();
        for (Decoder.StatRow r : s.avg) {
            JSONObject ro = new JSONObject();
            ro.put("stat", r.stat).put("conf", r.conf).put("base", r.base)
              .put("change", r.change).put("applied", r.applied)
              .put("uptime", r.uptime).put("maxed", r.maxed).put("peak", r.peak);
            JSONArray srcs = new JSONArray();
            for (Object[] src : r.sources)
                srcs.put(new JSONArray().put(src[0]).put(src[1]).put(src[2]).put(src[3]));
            ro.put("sources", srcs);
            avg.put(ro);
        }
        JSONArray heals = new JSONArray();
        for (Object[] t : s.heals)
            heals.put(new JSONArray().put(t[0]).put(t[1]).put(t[2]));
        o.put("heals", heals);
        JSONArray absorbed = new JSONArray();
        for (Object[] t : s.absorbed)
            absorbed.put(new JSONArray().put(t[0]).put(t[1]));
        o.put("absorbed", absorbed);
        o.put("avg", avg);
        return o;
    }

    /**
     * Keys present in every line are read with get*, which throws when a key is missing and makes
     * load skip that line. Newer keys use opt* with defaults: tpl and skillHits become 0, melee,
     * blow and over become -1, and whole becomes 0.
     */
    static Decoder.Summary fromJson(JSONObject o) throws Exception {
        Decoder.Summary s = new Decoder.Summary();
        s.t = o.getDouble("t");
        s.secs = o.getDouble("secs");
        s.name = o.getString("name");
        s.title = o.getString("title");
        s.level = o.getInt("level");
        s.died = o.getBoolean("died");
        s.mine = o.getLong("mine");
        s.all = o.getLong("all");
        s.critRate = o.getDouble("crit");
        s.peakDps = o.getDouble("peak");
        s.tpl = o.optInt("tpl", 0);
        // optString returns the given null fallback when who was not written.
        s.who = o.optString("who", null);
        s.fightSecs = o.optDouble("whole", 0);
        s.label = o.has("label") ? o.getString("label") : null;
        s.melee = o.optInt("melee", -1);
        s.skillHits = o.optInt("skillHits", 0);
        s.killingBlow = o.optLong("blow", -1);
        s.overkill = o.optLong("over", -1);
        JSONArray aggro = o.optJSONArray("aggro");
        if (aggro != null)
            for (int i = 0; i < aggro.length(); i++) {
                JSONArray t = aggro.getJSONArray(i);
                s.aggro.add(new Object[]{t.getString(0), t.getInt(1), t.getLong(2), t.getBoolean(3)});
            }
        // If healed was stored it is taken as is; otherwise the heal loop below rebuilds it from
        // the individual heal amounts.
        boolean hasHealed = o.has("healed");
        if (hasHealed) s.healed = o.getLong("healed");
        JSONArray skills = o.getJSONArray("skills");
        for (int i = 0; i < skills.length(); i++) {
            JSONArray sk = skills.getJSONArray(i);
            Decoder.SkillLine k = new Decoder.SkillLine();
            k.name = sk.getString(0);
            k.icon = sk.getInt(1);
            k.casts = sk.getInt(2);
            k.hits = sk.getInt(3);
            k.landed = sk.getInt(4);
            k.crits = sk.getInt(5);
            k.damage = sk.getLong(6);
            s.skills.add(k);
        }
        JSONArray abs = o.optJSONArray("absorbed");
        if (abs != null)
            for (int i = 0; i < abs.length(); i++)
                s.absorbed.add(new Object[]{abs.getJSONArray(i).getString(0),
                        abs.getJSONArray(i).getLong(1)});
        JSONArray heals = o.optJSONArray("heals");
        if (heals != null)
            for (int i = 0; i < heals.length(); i++) {
                JSONArray t = heals.getJSONArray(i);
                s.heals.add(new Object[]{t.getString(0), t.getLong(1), t.getInt(2)});
                // Adds each heal's amount, its second element, to healed only when the line
                // carried no stored total.
                if (!hasHealed) s.healed += t.getLong(1);
            }
        JSONArray avg = o.getJSONArray("avg");
        for (int i = 0; i < avg.length(); i++) {
            JSONObject ro = avg.getJSONObject(i);
            Decoder.StatRow r = new Decoder.StatRow();
            r.stat = ro.getString("stat");
            // A missing conf or base leaves the field null instead of failing the whole line.
            r.conf = ro.has("conf") ? ro.getString("conf") : null;
            r.base = ro.has("base") ? ro.getDouble("base") : null;
            r.change = ro.getDouble("change");
            r.applied = ro.getDouble("applied");
            r.uptime = ro.getDouble("uptime");
            r.maxed = ro.getDouble("maxed");
            r.peak = ro.getDouble("peak");
            JSONArray srcs = ro.getJSONArray("sources");
            for (int j = 0; j < srcs.length(); j++) {
                JSONArray src = srcs.getJSONArray(j);
                // The element types and their order must match what toJson writes for each source.
                r.sources.add(new Object[]{src.getString(0), src.getInt(1),
                        src.getDouble(2), src.getDouble(3)});
            }
            s.avg.add(r);
        }
        return s;
    }
}
