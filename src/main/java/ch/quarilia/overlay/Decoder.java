/*
 * Turns the game's UDP payloads into per-character state and finished-fight summaries. feed counts
 * the packet, ends fights that went quiet, then reads each message of the payload in turn: the op
 * picks the direction, and with it the client end that keys the Toon. Each op updates that Toon;
 * hits, heals, absorbs and statuses on a mob in a fight also go into a private Tally beside the
 * Fight, and end turns the Tally into a Summary. Callers hold the decoder's monitor around feed and
 * around every read of its state, so nothing here locks.
 *
 * Wire format (own definition). A payload holds one or more messages: op u8, n u16, then n bytes
 * of body. Numbers are big-endian and unsigned: id 4 bytes, u16 2, u8 1; str is a length byte then
 * UTF-8. Ops below 0x10 come from the game (the source end is the client), the rest from the
 * server (the destination end is the client). An unknown op is skipped by n; a message cut short
 * throws. A body longer than its fields is read as far as they go.
 *   0x01 TARGET  id ent                                   ent 0: no target
 *   0x02 CAST    u16 skill, id target
 *   0x10 ENTER   id me, str name
 *   0x11 SPAWN   id ent, u16 tpl, u8 level, str name, str title    tpl 0: a player
 *   0x12 HP      id ent, id hp, id max
 *   0x13 STATUS  id ent, id caster, u16 status, u8 level, u16 ability, u16 mod (hundredths),
 *                id ms left                               0 ms: it ended
 *   0x14 HIT     id src, id dst, id amount, u16 skill (0 melee), u16 status (a DoT tick),
 *                u8 flags (1 crit, 2 miss)
 *   0x15 HEAL    id src, id dst, id amount
 *   0x16 ABSORB  id ent, u16 status, id amount            a shield on the mob soaked damage
 *   0x17 DEATH   id ent
 */
package ch.quarilia.overlay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

final class Decoder
{
  /**
   * One per game client, keyed by the client's end as "address:port".
   */
  final Map<String,Toon> toons=new LinkedHashMap<>();

  // Finished fights, oldest first.
  final List<Summary> history=new ArrayList<>();

  Consumer<Summary> onSummary;
  float minFight;
  long errors;
  long packets;

  static final class Toon
  {
    long me,target;
    double lastAction;
    String name;
    Summary lastFight;
    final Map<Long,Spawn> spawns=new HashMap<>();
    final Set<Integer> seenBuffs=new HashSet<>();
    final Set<Integer> known=new LinkedHashSet<>();
    final Set<Integer> longSkills=new HashSet<>();
    final Map<Integer,Double> buffs=new HashMap<>();
    final Map<Integer,Double> readyAt=new HashMap<>();
    final Map<Long,Mine> mine=new HashMap<>();
    final Map<Long,Dot> dots=new HashMap<>();
    final Map<Long,List<Status>> entStatus=new HashMap<>();
    final Map<Long,Double> entStatusAt=new HashMap<>();
    final List<Hit> hits=new ArrayList<>();
    final Map<Long,Fight> fights=new HashMap<>();
  }

  static final class Spawn
  {
    int tpl,level;
    String name,title;
    long hp,max;
  }

  static final class Summary
  {
    double t,secs,fightSecs;
    String name,title,who,label;
    int level,tpl,melee,skillHits;
    boolean died;
    long mine,all,healed,killingBlow,overkill;
    double critRate,peakDps;
    final List<Object[]> aggro=new ArrayList<>();
    final List<SkillLine> skills=new ArrayList<>();
    final List<StatRow> avg=new ArrayList<>();
    final List<Object[]> heals=new ArrayList<>();
    final List<Object[]> absorbed=new ArrayList<>();

    double whole()
    {
      return fightSecs>0?fightSecs:secs;
    }
  }

  static final class SkillLine
  {
    String name;
    int icon,casts,hits,landed,crits;
    long damage;
  }

  static final class StatRow
  {
    String stat,conf;
    Double base;
    double change,applied,uptime,maxed,peak;
    final List<Object[]> sources=new ArrayList<>();
  }

  static final class Status
  {
    int id,level;
    float ability,mod;
    double secs;
  }

  static final class Mine
  {
    float a,m;
    int level;
    double expiry;
  }

  static final class Hit
  {
    double t;
    String name;
    int icon,damage,kind;
    boolean crit;
  }

  static final class Dot
  {
    double first,last;
    String name;
    int icon,ticks;
    long total;
  }

  static final class Fight
  {
    long ent,mine;
    double start,myLast;
  }

  /**
   * One map key for an entity and a status id: entity 2 with status 7 gives 0x20007.
   */
  static long key(long ent,int id)
  {
    return (ent<<16)|(id&0xffff);
  }

  /**
   * 45 gives "45s", 125 gives "2:05", 3723 gives "1:02:03".
   */
  static String dur(double secs)
  {
    long s=Math.round(secs);

    if(s<60)
    {
      return s+"s";
    }

    if(s<3600)
    {
      return String.format(Locale.US,"%d:%02d",s/60,s%60);
    }

    return String.format(Locale.US,"%d:%02d:%02d",s/3600,s/60%60,s%60);
  }

  /**
   * Counts the packet, ends the fights whose last hit is 60 s old, then decodes every message in
   * b[off, off+len). Messages before a bad one keep their effect; the bad one throws.
   */
  void feed(double t,String srcAddr,int srcPort,String dstAddr,int dstPort,byte[] b,int off,int len)
  {
    packets++;

    advance(t);

    int end=off+len;

    while(off<end)
    {
      if(end-off<3)
      {
        throw new RuntimeException("Message header cut short");
      }

      int op=b[off]&0xff;
      int n=((b[off+1]&0xff)<<8)|(b[off+2]&0xff);

      off+=3;

      if(n>end-off)
      {
        throw new RuntimeException("Message 0x"+Integer.toHexString(op)+" cut short");
      }

      buf=b;
      at=off;
      stop=off+n;
      off+=n;

      // An op this decoder doesn't know is skipped whole, before it can create a Toon.
      if(op!=0x01&&op!=0x02&&(op<0x10||op>0x17))
      {
        continue;
      }

      // The game sends from the client's end; the server sends to it.
      var client=op<0x10?srcAddr+":"+srcPort:dstAddr+":"+dstPort;
      var tn=toons.computeIfAbsent(client,k->new Toon());

      switch(op)
      {
        case 0x01 ->
        {
          tn.target=id();
          tn.lastAction=t;
        }
        case 0x02 ->
        {
          int skill=u16();

          cast(t,tn,skill,id());
        }
        case 0x10 ->
        {
          long me=id();

          enter(t,client,tn,me,str());
        }
        case 0x11 ->
        {
          long ent=id();
          var sp=tn.spawns.computeIfAbsent(ent,k->new Spawn());

          sp.tpl=u16();
          sp.level=u8();
          sp.name=str();
          sp.title=str();
        }
        case 0x12 ->
        {
          // HP of an entity never spawned is dropped: there is no card to put it on.
          var sp=tn.spawns.get(id());
          long hp=id(),max=id();

          if(sp!=null)
          {
            sp.hp=hp;
            sp.max=max;
          }
        }
        case 0x13 ->
        {
          long ent=id(),caster=id();
          var st=new Status();

          st.id=u16();
          st.level=u8();
          st.ability=u16();
          st.mod=u16()/100F;
          st.secs=id()/1000.0;

          status(t,tn,ent,caster,st);
        }
        case 0x14 ->
        {
          long src=id(),dst=id(),amount=id();
          int skill=u16(),dot=u16();

          hit(t,tn,src,dst,amount,skill,dot,u8());
        }
        case 0x15 ->
        {
          long src=id(),dst=id();

          heal(tn,src,dst,id());
        }
        case 0x16 ->
        {
          long ent=id();
          int shield=u16();
          long amount=id();
          var f=tn.fights.get(ent);

          if(f!=null)
          {
            tallies.get(f).absorbed.computeIfAbsent(shield,k->new long[1])[0]+=amount;
          }
        }
        case 0x17 ->
        {
          long ent=id();
          var f=tn.fights.get(ent);

          if(f!=null)
          {
            end(tn,f,true,t);
          }

          // Nothing counts down on a corpse: its own debuffs and statuses go with it.
          tn.mine.keySet().removeIf(k->k>>16==ent);
          tn.entStatus.remove(ent);
          tn.entStatusAt.remove(ent);
        }
      }
    }
  }

  // ---- reading a message -----------------------------------------------------------------------

  /**
   * The message being read: its bytes, the next position and the end of its body.
   */
  private byte[] buf;
  private int at,stop;

  // Moves past n bytes of the body and gives where they start; reading past the body throws.
  private int take(int n)
  {
    if(at+n>stop)
    {
      throw new RuntimeException("Message body cut short");
    }

    at+=n;

    return at-n;
  }

  private long id()
  {
    int p=take(4);

    return ((long)(buf[p]&0xff)<<24)|((buf[p+1]&0xff)<<16)|((buf[p+2]&0xff)<<8)|(buf[p+3]&0xff);
  }

  private int u16()
  {
    int p=take(2);

    return ((buf[p]&0xff)<<8)|(buf[p+1]&0xff);
  }

  private int u8()
  {
    return buf[take(1)]&0xff;
  }

  private String str()
  {
    int n=u8();

    return new String(buf,take(n),n,StandardCharsets.UTF_8);
  }

  // ---- the ops ---------------------------------------------------------------------------------

  /**
   * Runs before a packet's messages: own hits older than 10 s are dropped, and a fight whose last
   * hit is 60 s old ends as left.
   */
  private void advance(double t)
  {
    for(var tn:toons.values())
    {
      tn.hits.removeIf(h->h.t<t-10);

      for(var f:new ArrayList<>(tn.fights.values()))
      {
        if(t-tallies.get(f).lastHit>=60)
        {
          end(tn,f,false,t);
        }
      }
    }
  }

  private void cast(double t,Toon tn,int skill,long target)
  {
    double recharge=Data.recharge.getOrDefault(skill,0.0);

    tn.known.add(skill);

    tn.readyAt.put(skill,t+recharge);

    if(recharge>=30)
    {
      tn.longSkills.add(skill);
    }

    tn.lastAction=t;

    var f=tn.fights.get(target);

    if(f!=null)
    {
      line(tallies.get(f),skill,0).casts++;
    }
    else if(mob(tn,target))
    {
      // The opening cast comes before the first hit, so it waits for the fight to start; casts
      // older than 60 s are forgotten.
      var early=casts.computeIfAbsent(tn,k->new ArrayList<>());

      early.removeIf(c->c[0]<t-60);

      early.add(new double[]{t,target,skill});
    }
  }

  /**
   * The same character entering again keeps its Toon; another one gets a fresh Toon. Either way
   * the open fights end as left.
   */
  private void enter(double t,String client,Toon tn,long me,String name)
  {
    for(var f:new ArrayList<>(tn.fights.values()))
    {
      end(tn,f,false,t);
    }

    if(tn.name!=null&&!tn.name.equals(name))
    {
      casts.remove(tn);

      tn=new Toon();

      toons.put(client,tn);
    }

    tn.me=me;
    tn.name=name;
    tn.lastAction=t;
  }

  private void status(double t,Toon tn,long ent,long caster,Status st)
  {
    var list=statuses(tn,ent,t);

    // One entry per status on an entity: a new cast replaces the old one, and 0 ms removes it.
    list.removeIf(x->x.id==st.id);

    if(st.secs>0)
    {
      list.add(st);
    }

    var k=key(ent,st.id);

    if(ent==tn.me)
    {
      tn.seenBuffs.add(st.id);

      if(st.secs>0)
      {
        tn.buffs.put(st.id,t+st.secs);
      }
      else
      {
        tn.buffs.remove(st.id);
      }
    }
    else if(caster==tn.me&&st.secs>0)
    {
      var m=new Mine();

      m.a=st.ability;
      m.m=st.mod;
      m.level=st.level;
      m.expiry=t+st.secs;

      tn.mine.put(k,m);
    }
    else
    {
      // Own cast ended, or another caster's cast of the same status took its place (an overcast).
      tn.mine.remove(k);
    }

    var f=tn.fights.get(ent);

    if(f!=null)
    {
      span(tallies.get(f),st,t);
    }
  }

  private void hit(double t,Toon tn,long src,long dst,long amount,int skill,int dot,int flags)
  {
    boolean crit=(flags&1)!=0,miss=(flags&2)!=0,mine=src==tn.me;

    if(miss)
    {
      amount=0;
    }

    if(mine)
    {
      tn.lastAction=t;

      if(dot==0)
      {
        var h=new Hit();

        h.t=t;
        h.name=skill==0?"":Data.skill(skill);
        h.icon=skill==0?-1:Data.skillTile(skill);
        h.damage=(int)amount;
        h.kind=miss?2:skill==0?0:1;
        h.crit=crit;

        tn.hits.add(h);
      }
      else if(!miss)
      {
        var d=tn.dots.get(key(dst,dot));

        if(d==null)
        {
          d=new Dot();

          d.first=t;
          d.name=Data.status(dot);
          d.icon=Data.statusTile(dot);

          tn.dots.put(key(dst,dot),d);
        }

        d.last=t;
        d.ticks++;
        d.total+=amount;
      }
    }

    // Hits on me or on another player start no fight.
    if(!mob(tn,dst))
    {
      return;
    }

    var f=tn.fights.get(dst);

    if(f==null)
    {
      f=start(t,tn,dst);
    }

    var y=tallies.get(f);

    y.lastHit=t;

    y.aggro.computeIfAbsent(src,k->new long[1])[0]+=amount;

    if(!miss)
    {
      var sp=tn.spawns.get(dst);

      // Kept for the killing blow: who landed the latest hit, and the HP it hit into.
      y.all+=amount;
      y.lastSrc=src;
      y.lastAmount=amount;
      y.hpBefore=sp!=null&&sp.max>0?sp.hp:-1;
    }

    if(!mine)
    {
      return;
    }

    f.mine+=amount;
    f.myLast=t;

    y.mineHits.add(new double[]{t,amount});

    // DoT ticks count toward damage and their own line, not toward hits or crits.
    if(dot==0&&!miss)
    {
      if(skill==0)
      {
        y.melee++;
      }
      else
      {
        y.skillHits++;
      }

      y.crits+=crit?1:0;
    }

    if(skill!=0||dot!=0)
    {
      var l=line(y,skill,dot);

      l.hits++;

      if(!miss)
      {
        l.landed++;
        l.crits+=crit?1:0;
        l.damage+=amount;
      }
    }
  }

  /**
   * Each heal in a fight adds to the healer's aggro; heals on me are also listed per healer.
   */
  private void heal(Toon tn,long src,long dst,long amount)
  {
    for(var f:tn.fights.values())
    {
      var y=tallies.get(f);

      y.aggro.computeIfAbsent(src,k->new long[1])[0]+=amount;

      if(dst==tn.me)
      {
        var h=y.heals.computeIfAbsent(src,k->new long[2]);

        h[0]+=amount;
        h[1]++;
      }
    }
  }

  // ---- fights ----------------------------------------------------------------------------------

  /**
   * What a fight gathers beside its Fight until it ends. aggro maps each source to its damage
   * plus heals, heals each healer of me to {amount, count}, absorbed each shield status to its
   * amount; mineHits holds {time, amount} of own damage.
   */
  private static final class Tally
  {
    double lastHit;
    int melee,skillHits,crits;
    long all,lastSrc,lastAmount,hpBefore;
    final List<double[]> mineHits=new ArrayList<>();
    final Map<Long,long[]> aggro=new LinkedHashMap<>();
    final Map<Long,long[]> heals=new LinkedHashMap<>();
    final Map<Integer,long[]> absorbed=new LinkedHashMap<>();
    final Map<Integer,SkillLine> skills=new LinkedHashMap<>();
    final List<Span> spans=new ArrayList<>();
    final Map<Integer,Span> open=new HashMap<>();
  }

  /**
   * One status on the fight's mob from one STATUS message: active from from to to, with the
   * {stat index, shift} pairs of Data.shifts.
   */
  private static final class Span
  {
    int status;
    double from,to;
    List<double[]> shifts;
  }

  // Keyed by identity: each open Fight's Tally.
  private final Map<Fight,Tally> tallies=new IdentityHashMap<>();

  // Per Toon, casts on a mob with no fight yet, as {time, target, skill}.
  private final Map<Toon,List<double[]>> casts=new IdentityHashMap<>();

  private Fight start(double t,Toon tn,long ent)
  {
    var f=new Fight();
    var y=new Tally();

    f.ent=ent;
    f.start=t;

    tn.fights.put(ent,f);
    tallies.put(f,y);

    // Statuses already on the mob count from the first hit.
    for(var st:statuses(tn,ent,t))
    {
      span(y,st,t);
    }

    var early=casts.get(tn);

    if(early!=null)
    {
      for(var it=early.iterator();it.hasNext();)
      {
        var c=it.next();

        if(c[1]==ent)
        {
          line(y,(int)c[2],0).casts++;

          it.remove();
        }
      }
    }

    return f;
  }

  /**
   * An entity a fight can be on: not nobody, not me, and not a spawned player.
   */
  private static boolean mob(Toon tn,long ent)
  {
    var sp=tn.spawns.get(ent);

    return ent!=0&&ent!=tn.me&&(sp==null||sp.tpl!=0);
  }

  /**
   * The entity's status list, its times moved on to t: statuses that ran out meanwhile are gone.
   */
  private static List<Status> statuses(Toon tn,long ent,double t)
  {
    var list=tn.entStatus.computeIfAbsent(ent,k->new ArrayList<>());
    var was=tn.entStatusAt.put(ent,t);

    if(was!=null)
    {
      for(var st:list)
      {
        st.secs-=t-was;
      }

      list.removeIf(st->st.secs<=0);
    }

    return list;
  }

  /**
   * Ends the status's current span at t and opens a new one when it shifts a stat.
   */
  private static void span(Tally y,Status st,double t)
  {
    var old=y.open.remove(st.id);

    if(old!=null)
    {
      old.to=Math.min(old.to,t);
    }

    var shifts=Data.shifts(st);

    shifts.removeIf(d->d[1]==0);

    if(st.secs>0&&!shifts.isEmpty())
    {
      var sp=new Span();

      sp.status=st.id;
      sp.from=t;
      sp.to=t+st.secs;
      sp.shifts=shifts;

      y.spans.add(sp);
      y.open.put(st.id,sp);
    }
  }

  /**
   * A DoT tick goes to the line of the skill that applies its status, so a cast and its ticks
   * share one line; a status no skill applies gets its own line under a negative key.
   */
  private static SkillLine line(Tally y,int skill,int dot)
  {
    int k=dot==0?skill:Data.statusSkill.getOrDefault(dot,-dot);

    return y.skills.computeIfAbsent(k,x->
    {
      var l=new SkillLine();

      l.name=k>0?Data.skill(k):Data.status(-k);
      l.icon=k>0?Data.skillTile(k):Data.statusTile(-k);

      return l;
    });
  }

  private static String who(Toon tn,long ent)
  {
    var sp=tn.spawns.get(ent);

    if(ent==tn.me&&tn.name!=null)
    {
      return tn.name;
    }

    return sp!=null&&sp.name!=null&&!sp.name.isEmpty()?sp.name:"Player "+ent;
  }

  /**
   * A killed fight ends at t, a left one at its last hit. No own damage, or a whole fight below
   * minFight, leaves no summary.
   */
  private void end(Toon tn,Fight f,boolean died,double t)
  {
    tn.fights.remove(f.ent);

    var y=tallies.remove(f);

    if(f.mine<=0)
    {
      return;
    }

    var s=new Summary();
    var sp=tn.spawns.get(f.ent);

    s.t=f.start;
    s.secs=Math.max(1,f.myLast-f.start);
    s.fightSecs=(died?t:y.lastHit)-f.start;

    if(s.whole()<minFight)
    {
      return;
    }

    s.tpl=sp!=null?sp.tpl:0;
    s.level=sp!=null?sp.level:0;
    s.name=sp!=null&&sp.name!=null&&!sp.name.isEmpty()?sp.name:Data.mob(s.tpl);
    s.title=sp!=null&&sp.title!=null?sp.title:"";
    s.who=tn.name;
    s.died=died;
    s.mine=f.mine;
    s.all=y.all;
    s.melee=y.melee;
    s.skillHits=y.skillHits;
    s.critRate=y.melee+y.skillHits>0?(double)y.crits/(y.melee+y.skillHits):0;

    // The killing hit is the last one that landed before DEATH.
    boolean blow=died&&y.lastSrc==tn.me;

    s.killingBlow=blow?y.lastAmount:-1;
    s.overkill=blow&&y.hpBefore>=0?Math.max(0,y.lastAmount-y.hpBefore):-1;

    // The most own damage in a 5 s window: hits less than 5 s before the newest one.
    long sum=0,best=0;

    for(int i=0,j=0;i<y.mineHits.size();i++)
    {
      sum+=(long)y.mineHits.get(i)[1];

      while(y.mineHits.get(i)[0]-y.mineHits.get(j)[0]>=5)
      {
        sum-=(long)y.mineHits.get(j++)[1];
      }

      best=Math.max(best,sum);
    }

    s.peakDps=best/5.0;

    for(var e:y.aggro.entrySet())
    {
      long ent=e.getKey();
      var p=tn.spawns.get(ent);

      s.aggro.add(new Object[]{who(tn,ent),p!=null?p.level:0,e.getValue()[0],ent==tn.me});
    }

    s.aggro.sort((a,b)->Long.compare((Long)b[2],(Long)a[2]));

    s.skills.addAll(y.skills.values());

    s.skills.sort((a,b)->Long.compare(b.damage,a.damage));

    for(var e:y.heals.entrySet())
    {
      s.heals.add(new Object[]{who(tn,e.getKey()),e.getValue()[0],(int)e.getValue()[1]});

      s.healed+=e.getValue()[0];
    }

    s.heals.sort((a,b)->Long.compare((Long)b[1],(Long)a[1]));

    for(var e:y.absorbed.entrySet())
    {
      s.absorbed.add(new Object[]{Data.status(e.getKey()),e.getValue()[0]});
    }

    average(s,y,f.start,f.start+s.whole());

    history.add(s);

    if(onSummary!=null)
    {
      onSummary.accept(s);
    }

    tn.lastFight=s;
  }

  /**
   * One StatRow per stat the mob's statuses shifted within [from, to]. The window is cut at every
   * span edge; on each piece a stat's shift is the sum over the spans covering it.
   */
  private static void average(Summary s,Tally y,double from,double to)
  {
    double w=to-from;
    var rows=new LinkedHashMap<String,StatRow>();
    // per stat: {piece length, shift} for each piece with a shift
    var pieces=new HashMap<String,List<double[]>>();
    // per stat and status: {shift times time, time}
    var sources=new HashMap<String,Map<Integer,double[]>>();
    var cuts=new TreeSet<Double>(List.of(from,to));

    for(var sp:y.spans)
    {
      double a=Math.max(from,sp.from),b=Math.min(to,sp.to);

      if(b<=a)
      {
        continue;
      }

      cuts.add(a);
      cuts.add(b);

      for(var d:sp.shifts)
      {
        var stat=Data.shiftStat(sp.status,(int)d[0]);
        var row=rows.computeIfAbsent(stat,k->new StatRow());
        var src=sources.computeIfAbsent(stat,k->new LinkedHashMap<>()).computeIfAbsent(sp.status,k->new double[2]);

        row.stat=stat;
        row.applied++;

        src[0]+=d[1]*(b-a);
        src[1]+=b-a;
      }
    }

    Double last=null;

    for(var c:cuts)
    {
      if(last!=null)
      {
        double mid=(last+c)/2;
        var sum=new HashMap<String,Double>();

        for(var sp:y.spans)
        {
          if(sp.from<=mid&&mid<sp.to)
          {
            for(var d:sp.shifts)
            {
              sum.merge(Data.shiftStat(sp.status,(int)d[0]),d[1],Double::sum);
            }
          }
        }

        for(var e:sum.entrySet())
        {
          if(e.getValue()!=0)
          {
            pieces.computeIfAbsent(e.getKey(),k->new ArrayList<>()).add(new double[]{c-last,e.getValue()});
          }
        }
      }

      last=c;
    }

    for(var row:rows.values())
    {
      var list=pieces.getOrDefault(row.stat,List.of());

      // The peak is the shift of largest size, sign kept.
      for(var p:list)
      {
        row.change+=p[0]*p[1]/w;
        row.uptime+=p[0]/w;
        row.peak=Math.abs(p[1])>Math.abs(row.peak)?p[1]:row.peak;
      }

      for(var p:list)
      {
        row.maxed+=p[1]==row.peak?p[0]/w:0;
      }

      row.base=Data.baseOf(s.tpl,row.stat);
      row.conf=Data.confidence(s.tpl,row.stat);

      for(var e:sources.get(row.stat).entrySet())
      {
        row.sources.add(new Object[]{Data.status(e.getKey()),Data.statusTile(e.getKey()),e.getValue()[0]/w,e.getValue()[1]/w});
      }

      s.avg.add(row);
    }
  }
}
