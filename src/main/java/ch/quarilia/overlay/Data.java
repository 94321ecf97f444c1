/*
 * Parses a gzipped tab-separated asset once into static lookup maps, and answers lookups over them
 * with readable fallbacks. On each line the first field picks the record type, the second is an
 * integer id, and the rest depend on the type. load fills the maps under the class lock and sets
 * loaded only when the whole file parsed. Most lookups read the maps without locking, so they
 * assume load has returned. powerOf builds powerByName from power and mobName on its first call.
 */
package ch.quarilia.overlay;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * The game's own numbers, shipped inside the APK as data.tsv.gz.
 * Unpacked into plain maps at start.
 */
final class Data
{
  /**
   * Only static state, so no instance is ever made.
   */
  private Data()
  {
  }

  /**
   * A status's stat shift: the stat names it touches, an optional forced sign, and per-level base
   * and amount used by shifts.
   */
  static final class Shift
  {
    String[] stats;
    int sign;
    double[] base;
    double[] amount;
  }

  /**
   * Filled from "A" lines; levels maps a level number to the two values given for it.
   */
  static final class AggroSkill
  {
    int sign;
    int stat;
    double div;
    int ability;
    final Map<Integer,double[]> levels=new HashMap<>();
  }

  final static Map<Integer,String> skillName=new HashMap<>();
  final static Map<Integer,String> statusName=new HashMap<>();

  /**
   * skillStatus maps a skill to the status it applies; statusSkill is the reverse, keeping the
   * first skill seen.
   */
  final static Map<Integer,Integer> skillStatus=new HashMap<>();
  final static Map<Integer,Integer> statusSkill=new HashMap<>();

  /**
   * Icon tile indexes; skillTile and statusTile give -1 when absent.
   */
  final static Map<Integer,Integer> skillIcon=new HashMap<>();
  final static Map<Integer,Integer> statusIcon=new HashMap<>();

  // Keyed by the lowercased name; the first id with that name wins.
  final static Map<String,Integer> statusByName=new HashMap<>();

  final static Map<Integer,Shift> shift=new HashMap<>();

  /**
   * Per skill, from the fifth field of "K" lines.
   */
  final static Map<Integer,Double> recharge=new HashMap<>();

  /**
   * Lowercased skill name to id, leaving out names that start with "Learn ".
   */
  final static Map<String,Integer> skillByName=new HashMap<>();

  final static Map<Integer,String> mobName=new HashMap<>();
  /**
   * Per template, each key's value truncated to int when parsed; baseOf widens it back to double.
   */
  final static Map<Integer,Map<String,Integer>> mobBase=new HashMap<>();
  /**
   * Keyed "id/key" from "E" lines and read back by confidence.
   */
  final static Map<String,String> estimate=new HashMap<>();

  // Template ids marked as placeholders in the data file.
  final static Set<Integer> placeholder=new HashSet<>();

  final static Map<Integer,Integer> power=new HashMap<>();

  /**
   * From "D" lines: a list of two-number steps per id.
   */
  final static Map<Integer,double[][]> shield=new HashMap<>();

  // Built lazily from power and mobName: the highest power per lowercased mob name.
  final static Map<String,Integer> powerByName=new HashMap<>();

  final static Map<Integer,AggroSkill> aggroSkill=new HashMap<>();

  /**
   * These three come from "G", "I" and "Q" lines, each parsed by pairs.
   */
  final static Map<Integer,Map<Integer,Double>> aggroBonus=new HashMap<>();
  final static Map<Integer,Map<Integer,Double>> gearAggro=new HashMap<>();
  final static Map<Integer,Map<Integer,Double>> setAggro=new HashMap<>();

  /**
   * From "J" lines: two flags per id.
   */
  final static Map<Integer,boolean[]> dochGul=new HashMap<>();

  // Equippable item ids, listed as ranges in the data file.
  final static Set<Integer> equippable=new HashSet<>();

  /**
   * Parses "a:b;c:d": "3:1.5;7:2" gives {3=1.5, 7=2.0}; a repeated key keeps the later value, and
   * an empty string throws NumberFormatException.
   */
  private static Map<Integer,Double> pairs(String s)
  {
    var m=new HashMap<Integer,Double>();

    for(var p:s.split(";"))
    {
      var q=p.split(":");

      m.put(Integer.parseInt(q[0]),Double.parseDouble(q[1]));
    }

    return m;
  }

  /**
   * Shares the class lock with the stream overload; the check here skips even opening the asset
   * once loading succeeded, and a missing asset surfaces as a RuntimeException.
   */
  static synchronized void load(Context c)
  {
    if(loaded)
    {
      return;
    }

    try(InputStream in=c.getAssets().open("data.tsv.gz"))
    {
      load(in);
    }
    catch(IOException ex)
    {
      throw new RuntimeException("Could not read game data",ex);
    }
  }

  /**
   * Set only after the last line parsed, so a failed parse leaves it false and the next load reads
   * the file again.
   */
  private static boolean loaded;

  static synchronized void load(InputStream in)
  {
    if(loaded)
    {
      return;
    }

    try(var br=new BufferedReader(new InputStreamReader(new GZIPInputStream(in),StandardCharsets.UTF_8)))
    {
      String line;

      while((line=br.readLine())!=null)
      {
        // Limit -1 keeps trailing empty fields: "R\t5\tx\t1\t" gives five fields with f[4] empty.
        var f=line.split("\t",-1);

        // Skipped before f[1] is parsed, so blank or short lines can't throw here.
        if(f.length<3)
        {
          continue;
        }

        var id=Integer.parseInt(f[1]);

        switch(f[0])
        {
          case "K" ->
          {
            skillName.put(id,f[2]);
            skillIcon.put(id,Integer.parseInt(f[5]));
            recharge.put(id,Double.parseDouble(f[4]));

            // Skills named "Learn ..." stay out of the name lookup; the first id with a name wins.
            if(!f[2].startsWith("Learn "))
            {
              skillByName.putIfAbsent(f[2].toLowerCase(Locale.ROOT),id);
            }

            // A status id of zero or below means the skill applies none.
            int st=Integer.parseInt(f[3]);

            if(st>0)
            {
              skillStatus.put(id,st);

              // the first skill that gives a status is taken as its source
              statusSkill.putIfAbsent(st,id);
            }
          }
          case "S" ->
          {
            statusName.put(id,f[2]);
            statusIcon.put(id,Integer.parseInt(f[3]));

            // first writer wins
            statusByName.putIfAbsent(f[2].toLowerCase(Locale.ROOT),id);
          }
          case "R" ->
          {
            var sh=new Shift();
            // Comma-separated stat names; the optional level list "10,2;20,4" gives base {10,20}
            // and amount {2,4}.
            sh.stats=f[2].split(",");
            sh.sign=Integer.parseInt(f[3]);

            String[] levels={};
            if(f.length>4&&!f[4].isEmpty())
            {
              levels=f[4].split(";");
            }

            sh.base=new double[levels.length];
            sh.amount=new double[levels.length];

            for(int i=0;i<levels.length;i++)
            {
              var lv=levels[i].split(",");

              sh.base[i]=Double.parseDouble(lv[0]);
              sh.amount[i]=Double.parseDouble(lv[1]);
            }

            shift.put(id,sh);
          }
          case "M" ->
          {
            mobName.put(id,f[2]);
          }
          case "V" ->
          {
            placeholder.add(id);
          }
          case "P" ->
          {
            power.put(id,Integer.parseInt(f[2]));
          }
          case "D" ->
          {
            // "0,1;50,0.5" yields {{0,1},{50,0.5}}.
            var steps=f[2].split(";");

            var out=new double[steps.length][];

            for(int i=0;i<steps.length;i++)
            {
              var sp=steps[i].split(",");

              out[i]=new double[]{Double.parseDouble(sp[0]),Double.parseDouble(sp[1])};
            }

            shield.put(id,out);
          }
          case "A" ->
          {
            var sk=new AggroSkill();
            sk.sign=Integer.parseInt(f[2]);
            sk.stat=Integer.parseInt(f[3]);
            sk.div=Double.parseDouble(f[4]);
            sk.ability=Integer.parseInt(f[5]);

            // Each level is "level:x:y".
            for(var l:f[6].split(";"))
            {
              var p=l.split(":");

              sk.levels.put(Integer.parseInt(p[0]),new double[]{Double.parseDouble(p[1]),Double.parseDouble(p[2])});
            }

            aggroSkill.put(id,sk);
          }
          case "Q" ->
          {
            setAggro.put(id,pairs(f[2]));
          }
          case "G" ->
          {
            aggroBonus.put(id,pairs(f[2]));
          }
          case "I" ->
          {
            gearAggro.put(id,pairs(f[2]));
          }
          case "J" ->
          {
            // two flags, from the first two characters of the field
            dochGul.put(id,new boolean[]{f[2].charAt(0)=='1',f[2].charAt(1)=='1'});
          }
          case "Y" ->
          {
            // Ranges are inclusive: "3-5,9-9" adds 3, 4, 5 and 9.
            for(var r:f[2].split(","))
            {
              var ab=r.split("-");
              var a=Integer.parseInt(ab[0]);
              var b=Integer.parseInt(ab[1]);

              for(;a<=b;a++)
              {
                equippable.add(a);
              }
            }
          }
          case "E" ->
          {
            // Keyed by id and the third field, holding the sixth.
            estimate.put(id+"/"+f[2],f[5]);
          }
          case "B" ->
          {
            // Several "B" lines for one id merge into one row; a repeated key keeps the later
            // value, and "12.7" is stored as 12.
            var row=mobBase.get(id);

            if(row==null)
            {
              row=new HashMap<>();
              mobBase.put(id,row);
            }

            for(var e:f[2].split(";"))
            {
              var kv=e.split("=");

              row.put(kv[0],(int)Double.parseDouble(kv[1]));
            }
          }
          default ->
          {
          }
        }
      }
      loaded=true;
    }
    catch(Exception ex)
    {
      // Any parse error, such as a non-numeric id, aborts the whole load.
      throw new RuntimeException("Could not read game data",ex);
    }
  }

  /**
   * A tpl of zero or below, or one with no power entry, falls back to the lookup by name.
   */
  static int powerOf(Decoder.Summary s)
  {
    // The template's power when it is known, else the power by mob name.
    Integer t=s.tpl>0?power.get(s.tpl):null;

    return t!=null?t:powerOf(s.name);
  }

  /**
   * Synchronized because the first call fills powerByName; names that differ only in case share
   * one entry, e.g. "Wolf" at 10 and "wolf" at 14 give "wolf" 14. Null or unknown names give 0.
   */
  static synchronized int powerOf(String mob)
  {
    if(powerByName.isEmpty())
    {
      for(var e:power.entrySet())
      {
        var n=mobName.get(e.getKey());

        if(n!=null)
        {
          powerByName.merge(n.toLowerCase(Locale.ROOT),e.getValue(),Math::max);
        }
      }
    }

    var v=mob==null?null:powerByName.get(mob.toLowerCase(Locale.ROOT));

    return v!=null?v:0;
  }

  /**
   * Id 0 means no mob; an unknown nonzero id shows as "Mob " plus the id.
   */
  static String mob(int id)
  {
    if(id==0)
    {
      return "Unknown mob";
    }

    var n=mobName.get(id);

    return n!=null?n:"Mob "+id;
  }

  /**
   * Null when either the template or the key is missing.
   */
  static Double baseOf(int tpl,String key)
  {
    var row=mobBase.get(tpl);
    var v=row==null?null:row.get(key);

    return v!=null?v.doubleValue():null;
  }

  /**
   * Null when no "E" line gave this template and key.
   */
  static String confidence(int tpl,String key)
  {
    return estimate.get(tpl+"/"+key);
  }

  static String skill(int id)
  {
    var n=skillName.get(id);

    return n!=null?n:"Skill "+id;
  }

  static String status(int id)
  {
    var n=statusName.get(id);

    return n!=null?n:"Effect "+id;
  }

  static int skillTile(int id)
  {
    var v=skillIcon.get(id);

    return v!=null?v:-1;
  }

  static int statusTile(int id)
  {
    var v=statusIcon.get(id);

    return v!=null?v:-1;
  }

  /**
   * The amount a status shifts each of its stats by, from its level, ability and mod.
   * Empty if the shift isn't known.
   */
  static List<double[]> shifts(Decoder.Status st)
  {
    var out=new ArrayList<double[]>();

    var sh=shift.get(st.id);

    if(sh==null||sh.base.length==0)
    {
      return out;
    }

    // The level is clamped into the table: level 7 with three entries uses index 2, a negative
    // level index 0; ability and mod below zero count as zero.
    int lv=Math.min(Math.max(st.level,0),sh.base.length-1);
    int abil=Math.max((int)st.ability,0);
    float mod=Math.max(st.mod,0.0F);

    // Base 10, amount 2, ability 100 and mod 4 give ceil(10+2*(1+1+2))=18; a nonzero sign then
    // keeps the magnitude and sets the sign, so -1 makes it -18.
    var number=Math.ceil(sh.base[lv]+sh.amount[lv]*(1+Math.sqrt(abil/100.0)+Math.sqrt(mod)));

    if(sh.sign!=0)
    {
      number=Math.abs(number)*sh.sign;
    }

    // Every stat gets the same number; the first element is the stat's index, which shiftStat
    // turns back into a name.
    for(int i=0;i<sh.stats.length;i++)
    {
      out.add(new double[]{i,number});
    }

    return out;
  }

  /**
   * Expects an id that has a shift and an index taken from shifts; otherwise the lookup throws.
   */
  static String shiftStat(int id,int stat)
  {
    return shift.get(id).stats[stat];
  }
}
