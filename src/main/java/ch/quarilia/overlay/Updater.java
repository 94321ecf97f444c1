/*
 * Compares a JSON manifest's versionCode with the installed one. On request it downloads the
 * listed APK, checks its SHA-256 against the manifest and hands it to PackageInstaller. check and
 * update each run on their own thread and publish results only through volatile static fields,
 * which MainActivity polls. check writes latest last, so a reader that sees it also sees url and
 * sha256. Installed receives the installer's result and clears busy.
 */
package ch.quarilia.overlay;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Keeps the app on the site's latest build: checks for it, fetches it, installs
 *  it in place. */
final class Updater {

  static final String MANIFEST = System.getProperty("codex.updates", "https://updates.example/downloads/version.json");

  /** versionName of a newer release once we know of one. */
  static volatile String latest;
  /**
   * True from the start of a download until a failure or a final install status.
   */
  static volatile boolean busy;
  static volatile String problem;
  /** When the last check found that release. */
  static volatile long foundAt;

  /**
   * Written by check and read by update's download thread.
   */
  private static volatile String url, sha256;

  static void check(Context context) {
    Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        // The timestamp query makes each request URL distinct.
        JSONObject meta = new JSONObject(new String(get(MANIFEST + "?t=" + System.currentTimeMillis()), "UTF-8"))
            .getJSONObject("android");
        int mine = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), 0).versionCode;
        // An equal or older build returns early and leaves latest null, so no update is offered.
        if (meta.getInt("versionCode") <= mine) return;
        // The manifest's url is resolved against the manifest's own address, so a relative path
        // works and an absolute one is kept as is.
        url = new URL(new URL(MANIFEST), meta.getString("url")).toString();
        sha256 = meta.getString("sha256");
        foundAt = System.currentTimeMillis();
        latest = meta.getString("version");
      } catch (Exception e) {
        // no network or an unreadable manifest: nothing to offer
      }
    }, "codex-update-check").start();
  }

  /** Downloads, verifies and installs the found release in the background. */
  static void update(Context context) {
    Context app = context.getApplicationContext();
    // Ignores repeated taps while a download runs, and calls made before check found a release.
    if (busy || latest == null) return;
    // Without install permission it records a message, opens the settings page and stops; the user
    // taps Update again afterwards.
    if (!app.getPackageManager().canRequestPackageInstalls()) {
      problem = "Allow installs from Codex Overlay, then press Update again.";
      app.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + app.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }
    busy = true;
    problem = null;
    new Thread(() -> {
      try {
        byte[] apk = get(url);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        // The case-insensitive hex comparison accepts either case in the manifest. A mismatch
        // lands in the catch below and shows as the problem text.
        if (!hex.toString().equalsIgnoreCase(sha256)) throw new Exception("the download was damaged, try again");

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's package, so only an update of this app can be installed
        // through it.
        params.setAppPackageName(app.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
          try (OutputStream out = session.openWrite("CodexOverlay.apk", 0, apk.length)) {
            out.write(apk);
            // fsync makes sure the bytes are persisted before commit.
            session.fsync(out);
          }
          // On API 31 and later the intent must be mutable so the installer can add its status
          // extras. Using the session id as the request code keeps each session's PendingIntent
          // separate.
          int flags = PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
          PendingIntent done = PendingIntent.getBroadcast(app, id,
              new Intent(app, Installed.class), flags);
          // busy stays true after commit; only the Installed receiver clears it.
          session.commit(done.getIntentSender());
        } catch (Exception e) {
          // A session that failed to write or commit is dropped with its staged data.
          installer.abandonSession(id);
          throw e;
        }
      } catch (Exception e) {
        problem = "Update failed: " + e.getMessage();
        busy = false;
      }
    }, "codex-update").start();
  }

  private static byte[] get(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    // Any status other than 200 releases the connection and becomes an exception, and its message
    // ends up in the problem text.
    int status = connection.getResponseCode();
    if (status != 200) {
      connection.disconnect();
      throw new Exception("the site answered " + status);
    }
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[65536];
      // Reads until read returns -1 at end of stream, buffering the whole body in memory.
      for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
      return bytes.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  /** Receives the installer's result and shows its confirmation screen when it asks for one. */
  public static final class Installed extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      // When the installer needs user confirmation, it opens the system prompt and returns without
      // clearing busy, because a later broadcast carries the final status.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (ask != null) context.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return;
      }
      busy = false;
      if (status != PackageInstaller.STATUS_SUCCESS) {
        problem = "Update failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      }
    }
  }
}
