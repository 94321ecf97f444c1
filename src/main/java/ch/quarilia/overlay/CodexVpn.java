/*
 * Runs a foreground VPN service that captures one app's UDP traffic to a single server address,
 * relays it through protected sockets, and writes the replies back into the tunnel as IPv4
 * packets. onStartCommand prepares the shared Decoder, establishes the tunnel and starts readTun
 * on its own thread. readTun opens a socket per source port through flow, and each such socket's
 * thread returns replies through writeBack. Every payload in either direction passes through feed,
 * which locks the static decoder. The static running flag is the common stop signal: stop clears
 * it and closes every flow socket and the tunnel, so the blocked loops end.
 */
package ch.quarilia.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes the game's traffic through a tunnel. Each UDP packet the game sends is forwarded through
 * a protected socket, and each reply is wrapped back into an IP packet for the game. Both
 * directions are handed to the Decoder as UDP payloads.
 */
public final class CodexVpn extends VpnService
{
  /**
   * The tunnel's own address with a /32 prefix; it is also the destination written into every
   * reply packet and the local side reported to the decoder.
   */
  static final String TUN_ADDRESS="10.215.173.1";

  // The only route into the tunnel: the game server, so the phone's other traffic isn't captured.
  static final String SERVER="34.121.78.192";
  /**
   * Package passed to addAllowedApplication; when it isn't installed, that call throws
   * NameNotFoundException and the user sees the not-installed message.
   */
  static final String GAME="com.onethumbmobile.celticheroes";
  /**
   * Action carried by the notification's Stop button, which sends the intent back to this same
   * service.
   */
  static final String ACTION_STOP="ch.quarilia.overlay.STOP";

  /**
   * Static and volatile because the tunnel reader and every flow thread poll it from their own
   * threads; a repeated start while it is set only refreshes the notification.
   */
  static volatile boolean running;
  /**
   * Shared by all threads; feeds and changes to its toons and history are made while holding its
   * monitor.
   */
  static final Decoder decoder=new Decoder();

  // The last problem to report to the user; null when there is none.
  static volatile String problem;

  /**
   * Null until establish succeeds, and again after stop.
   */
  private ParcelFileDescriptor tun;
  private FileOutputStream tunOut;
  private OverlayView overlay;
  private Thread reader;
  /**
   * Keyed by the app's UDP source port and guarded by locking the map itself, since the reader
   * adds entries while stop closes them.
   */
  private final Map<Integer,DatagramSocket> flows=new HashMap<>();

  @Override public int onStartCommand(Intent intent,int flags,int id)
  {
    // A stop intent can arrive when nothing is running; stop then just drops the notification and
    // ends the service.
    if(intent!=null&&ACTION_STOP.equals(intent.getAction()))
    {
      stop();

      return START_NOT_STICKY;
    }

    var nm=getSystemService(NotificationManager.class);

    nm.createNotificationChannel(new NotificationChannel("overlay","Overlay running",NotificationManager.IMPORTANCE_LOW));

    // Request code 1 with FLAG_UPDATE_CURRENT keeps a single Stop intent that later starts reuse.
    var stop=PendingIntent.getService(this,1,new Intent(this,CodexVpn.class).setAction(ACTION_STOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    var open=PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);

    var note=new Notification.Builder(this,"overlay")
      .setSmallIcon(android.R.drawable.ic_menu_view)
      .setContentTitle("Codex Overlay is running")
      .setContentText("Reading Celtic Heroes' game traffic on this phone only.")
      .setContentIntent(open)
      .addAction(new Notification.Action.Builder(null,"Stop",stop).build())
      .setOngoing(true)
      .build();

    // Called before the running check, so a repeated start still posts the notification, and
    // before any setup that can fail, whose error paths call stopForeground.
    startForeground(1,note);

    if(running)
    {
      return START_STICKY;
    }

    // Data.load returns at once after its first success, so later starts don't parse the asset
    // again.
    Data.load(this);

    if(Updater.latest==null)
    {
      Updater.check(this);
    }

    // before anything can feed it, so one session's toons don't seed the next
    synchronized(decoder)
    {
      decoder.toons.clear();

      var was=History.load(this);

      // only the last 50 saved fights
      decoder.history.clear();
      // With 70 saved fights this is subList(20,70), the last 50; with 30 the start clamps to 0
      // and all are kept.
      decoder.history.addAll(was.subList(Math.max(0,was.size()-50),was.size()));

      decoder.onSummary=s->
      {
        // each finished fight is saved to the history on disk
        History.append(this,s);
      };

      // Preference "minfight" in file "codex"; 0 when it was never set.
      decoder.minFight=getSharedPreferences("codex",MODE_PRIVATE).getFloat("minfight",0);
    }

    try
    {
      // only the game server's address is routed into the tunnel
      var b=new Builder()
        .setSession("Codex Overlay")
        .addAddress(TUN_ADDRESS,32)
        .addRoute(SERVER,32)
        .setMtu(1500);

      // only the game's traffic goes through the tunnel
      b.addAllowedApplication(GAME);

      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
      {
        b.setMetered(false);
      }

      // establish can return null instead of throwing, which is handled below.
      tun=b.establish();
    }
    catch(Exception ex)
    {
      problem=(ex instanceof PackageManager.NameNotFoundException)
        ?"Celtic Heroes isn't installed on this device."
        :"Couldn't start: "+ex.getMessage();

      stopForeground(true);

      stopSelf();

      return START_NOT_STICKY;
    }

    if(tun==null)
    {
      problem="Android didn't allow the VPN. Try again.";

      stopForeground(true);

      stopSelf();

      return START_NOT_STICKY;
    }

    // problem is cleared and running set before the reader starts, because readTun loops only
    // while running is true.
    problem=null;
    running=true;
    tunOut=new FileOutputStream(tun.getFileDescriptor());
    reader=new Thread(this::readTun,"codex-tun");
    reader.start();

    showOverlay();

    // Replays a recorded capture from demo.tsv instead of waiting on live traffic.
    if(intent!=null&&intent.getBooleanExtra("demo",false))
    {
      demo();
    }

    return START_STICKY;
  }

  // ---- packet in -------------------------------------------------------------------------------

  private void readTun()
  {
    // 32767-byte buffers, far above the 1500 MTU, so one read holds a whole packet.
    int ihl,sp,dp,len;
    byte[] in=new byte[32767];

    try(FileInputStream is=new FileInputStream(tun.getFileDescriptor()))
    {
      while(running)
      {
        int n=is.read(in);

        // IPv4/UDP only.
        if(n<28||(in[0]>>4)!=4||in[9]!=17)
        {
          continue;
        }

        // The IHL nibble counts 32-bit words: 0x45 gives 5*4=20, so the UDP header starts at 20
        // and the payload at 28.
        ihl=(in[0]&0xf)*4;
        sp=((in[ihl]&0xff)<<8)|(in[ihl+1]&0xff);
        dp=((in[ihl+2]&0xff)<<8)|(in[ihl+3]&0xff);
        // The UDP length field, capped at the bytes actually read after the IP header, minus the
        // 8-byte UDP header: field 108 with n=128 and ihl=20 gives min(108,108)-8=100.
        len=Math.min(((in[ihl+4]&0xff)<<8)|(in[ihl+5]&0xff),n-ihl)-8;

        if(len<0)
        {
          continue;
        }

        // Bytes 16 to 19 of the IPv4 header are the destination, the remote server.
        var server=InetAddress.getByAddress(new byte[]{in[16],in[17],in[18],in[19]});

        // Forward the payload through the flow's protected socket, then hand it to the decoder.
        var sock=flow(sp,server,dp);

        if(sock!=null)
        {
          // Sent to the packet's own destination address and port, with the payload starting at
          // ihl+8.
          sock.send(new DatagramPacket(in,ihl+8,len,server,dp));
        }

        feed(TUN_ADDRESS,sp,server.getHostAddress(),dp,in,ihl+8,len);
      }
    }
    catch(IOException ex)
    {
      // An exception after stop cleared running is the expected result of closing the tunnel and
      // isn't reported.
      if(running)
      {
        problem="Connection to the game was lost: "+ex.getMessage();
      }
    }
  }

  /**
   * Arguments run source then destination: readTun passes the tunnel address first, reply threads
   * pass the server first, and each call stamps the packet with now().
   */
  private static void feed(String srcAddr,int srcPort,String dstAddr,int dstPort,byte[] b,int off,int len)
  {
    try
    {
      synchronized(decoder)
      {
        decoder.feed(now(),srcAddr,srcPort,dstAddr,dstPort,b,off,len);
      }
    }
    catch(RuntimeException ex)
    {
      // a packet the decoder can't read is counted, not fatal; under the lock, as every thread
      // counts into the same decoder
      synchronized(decoder)
      {
        decoder.errors++;
      }
    }
  }

  // One outbound socket per flow, so the reply has somewhere to come back to: keyed by source
  // port.
  private DatagramSocket flow(int sp,InetAddress server,int dp) throws IOException
  {
    DatagramSocket s;

    // Lookup and insert happen under one lock, so they can't interleave with stop closing and
    // clearing the map; the reply thread is started after it is released.
    synchronized(flows)
    {
      var known=flows.get(sp);

      if(known!=null)
      {
        return known;
      }

      s=new DatagramSocket();

      // keeps this socket's own traffic out of the tunnel
      protect(s);

      flows.put(sp,s);
    }

    // One daemon thread per flow blocks in receive and ends when stop closes its socket, which
    // makes receive throw.
    var th=new Thread(()->
    {
      byte[] out=new byte[32767];
      var reply=new DatagramPacket(out,out.length);

      while(running)
      {
        try
        {
          // receive shrinks the packet length to the datagram it got, so without this reset the
          // next reply would be cut to the previous one's size.
          reply.setLength(out.length);
          s.receive(reply);

          var ra=reply.getAddress().getAddress();
          int rp=reply.getPort(),len=reply.getLength();

          // The destination is always this flow's port sp, because the socket serves that one
          // source port only.
          writeBack(ra,rp,sp,out,len);

          feed(reply.getAddress().getHostAddress(),reply.getPort(),TUN_ADDRESS,sp,out,0,len);
        }
        catch(IOException ex)
        {
          // Closed when the tunnel goes away; a quiet ending, nothing to report.
          return;
        }
      }
    },"codex-flow-"+sp);

    th.setDaemon(true);
    th.start();

    return s;
  }

  // A UDP datagram wrapped back into an IP packet: the tunnel hands bytes up, so what the game
  // reads has to be a packet again.
  private void writeBack(byte[] ra,int rp,int sp,byte[] data,int len) throws IOException
  {
    // A 20-byte IPv4 header without options plus an 8-byte UDP header: a 100-byte reply makes tlen
    // 128.
    int tlen=28+len;
    byte[] pkt=new byte[tlen];

    // 0x45 is version 4 with a five-word header; bytes left zero mean no TOS, id, flags or
    // fragment offset.
    pkt[0]=0x45;

    pkt[2]=(byte)(tlen>>8);
    pkt[3]=(byte)tlen;

    // TTL 64, protocol 17 for UDP.
    pkt[8]=64;
    pkt[9]=17;

    System.arraycopy(ra,0,pkt,12,4);
    // The destination is the tunnel address, where the game's outgoing packets came from.
    System.arraycopy(InetAddress.getByName(TUN_ADDRESS).getAddress(),0,pkt,16,4);

    // IPv4 header checksum: the ten 16-bit words summed while bytes 10 and 11 are still zero,
    // carries folded back, then inverted; a sum of 0x1A2B3 folds to 0xA2B3+1=0xA2B4 and stores
    // 0x5D4B.
    int sum=0;

    for(int i=0;i<20;i+=2)
    {
      sum+=((pkt[i]&0xff)<<8)|(pkt[i+1]&0xff);
    }

    while((sum>>16)!=0)
    {
      sum=(sum&0xffff)+(sum>>16);
    }

    sum=(~sum)&0xffff;

    pkt[10]=(byte)(sum>>8);
    pkt[11]=(byte)sum;

    // Ports mirror the outgoing packet: the server's port is the source, the game's source port
    // the destination.
    pkt[20]=(byte)(rp>>8);
    pkt[21]=(byte)rp;

    pkt[22]=(byte)(sp>>8);
    pkt[23]=(byte)sp;

    int ulen=8+len;

    pkt[24]=(byte)(ulen>>8);
    pkt[25]=(byte)ulen;

    System.arraycopy(data,0,pkt,28,len);

    // Locked on the service because every flow thread writes to the same tunnel stream, and two
    // replies must not interleave their bytes.
    synchronized(this)
    {
      // A UDP checksum of zero means "none", so the pseudo-header sum isn't computed for replies.
      tunOut.write(pkt);
    }
  }

  /**
   * Wall-clock seconds as a double, the time base the decoder gets with each packet.
   */
  static double now()
  {
    return System.currentTimeMillis()/1000.0;
  }

  /**
   * Reads demo.tsv from the app's external files directory on its own thread into a separate
   * Decoder, so live state is touched only in the merge at the end.
   */
  private void demo()
  {
    var f=new File(getExternalFilesDir(null),"demo.tsv");

    new Thread(()->
    {
      var replay=new Decoder();

      try(var r=new BufferedReader(new FileReader(f)))
      {
        String line;

        while((line=r.readLine())!=null)
        {
          var c=line.split("\t");

          // A row needs seven tab-separated columns: 1 the time, 2 to 5 source address, source
          // port, destination address and destination port, 6 the payload as hex.
          if(c.length!=7||c[6].isEmpty())
          {
            continue;
          }

          // Colons between byte pairs are dropped first: "0a:ff" becomes "0aff", then the bytes
          // 0x0a and 0xff.
          var h=c[6].replace(":","");
          var b=new byte[h.length()/2];

          for(int i=0;i<b.length;i++)
          {
            b[i]=(byte)Integer.parseInt(h.substring(i*2,i*2+2),16);
          }

          replay.feed(Double.parseDouble(c[1]),c[2],Integer.parseInt(c[3]),c[4],Integer.parseInt(c[5]),b,0,b.length);
        }
      }
      catch(Exception ex)
      {
        // Any failure, including one malformed row, abandons the whole replay and nothing is
        // merged.
        problem="demo: "+ex;

        return;
      }

      // The replay's fights join the live history; each toon that fought is shown under "demo".
      synchronized(decoder)
      {
        decoder.history.addAll(replay.history);

        for(var t:replay.toons.values())
        {
          if(t.lastFight==null)
          {
            continue;
          }

          // Every toon that fought is stored under the same key "demo", so the one put last in the
          // loop is the one that remains.
          var d=new Decoder.Toon();

          d.me=t.me;
          d.lastAction=now();
          d.spawns.putAll(t.spawns);

          // the replay's fight with the highest mine
          for(var h:replay.history)
          {
            if(d.lastFight==null||h.mine>d.lastFight.mine)
            {
              d.lastFight=h;
            }
          }

          // The chosen fight is one of the objects just added to the history, so its time changes
          // there as well.
          d.lastFight.t=now();

          decoder.toons.put("demo",d);

          // packets is raised to at least 1, so it can't read zero after a replay.
          decoder.packets=Math.max(decoder.packets,1L);
        }
      }
    },"codex-demo").start();
  }

  // ---- the pill --------------------------------------------------------------------------------

  private void showOverlay()
  {
    // Any failure to show is reported as the missing draw-over-apps permission; the view is
    // dropped while the tunnel keeps running.
    overlay=new OverlayView(this);

    try
    {
      overlay.show((WindowManager)getSystemService(WINDOW_SERVICE));
    }
    catch(Exception ex)
    {
      problem="Allow \"Display over other apps\" for Codex Overlay.";

      overlay.hide();
      overlay=null;
    }
  }

  // ---- teardown --------------------------------------------------------------------------------

  private void stop()
  {
    // running is cleared first, so the reader and flow threads treat the closings below as a
    // normal end and report no lost connection.
    running=false;

    if(overlay!=null)
    {
      overlay.hide();
      overlay=null;
    }

    synchronized(flows)
    {
      for(var s:flows.values())
      {
        s.close();
      }

      flows.clear();
    }

    try
    {
      if(tun!=null)
      {
        tun.close();
      }
    }
    catch(IOException ignore)
    {
    }

    // Nulled even if close threw, so a later stop skips it.
    tun=null;

    stopForeground(true);

    stopSelf();
  }

  @Override public void onRevoke()
  {
    // The tunnel was taken away, by the user or another VPN.
    stop();
  }

  @Override public void onDestroy()
  {
    // After stop, the stopSelf call leads here with running already false, so stop doesn't run
    // twice.
    if(running)
    {
      stop();
    }

    super.onDestroy();
  }
}
