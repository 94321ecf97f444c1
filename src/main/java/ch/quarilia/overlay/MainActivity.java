/*
 * Builds the launcher screen in code, with buttons to start or stop the CodexVpn service, open the
 * customize and history screens, and install an update. Starting runs in a fixed order: overlay
 * permission, then VPN consent, then a foreground service start. onActivityResult is the only
 * place the service is started, and it is called directly when consent is already held. The status
 * line is rebuilt by refresh from static fields on CodexVpn and Updater that other threads write.
 * So refresh runs on resume, after each action, and after short delays to pick up state that
 * arrives later.
 */
package ch.quarilia.overlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {

  /**
   * Request code that lets onActivityResult tell the VPN consent result apart from other results.
   */
  private static final int REQ_VPN = 1;
  private TextView status;
  private Button update;

  @Override protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    // One typeface loaded from assets is shared by the title, blurb and status text.
    Typeface brawler = Typeface.createFromAsset(getAssets(), "Brawler-Regular.ttf");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(48, 96, 48, 48);
    root.setBackgroundColor(Color.rgb(28, 22, 15));

    TextView title = new TextView(this);
    title.setText("The Codex Overlay");
    title.setTextSize(26);
    title.setTextColor(Color.rgb(236, 184, 92));
    title.setTypeface(brawler);
    root.addView(title);

    TextView blurb = new TextView(this);
    blurb.setText(
        "Debuff timers, buff countdowns and a damage feed on top of Celtic Heroes.\n\n"
            + "It reads only Celtic Heroes' game traffic through a local VPN on this phone. "
            + "Nothing is sent anywhere, and it never changes the game. "
            + "While it runs you can't use another VPN. "
            + "It checks updates.example for updates when it starts.");
    blurb.setTextSize(15);
    blurb.setTextColor(Color.rgb(205, 185, 148));
    blurb.setTypeface(brawler);
    blurb.setPadding(0, 32, 0, 48);
    root.addView(blurb);

    Button start = new Button(this);
    start.setText("Start overlay");
    start.setOnClickListener(v -> start());
    root.addView(start);

    Button stop = new Button(this);
    stop.setText("Stop overlay");
    stop.setOnClickListener(v -> {
      // Stopping sends a command intent with the STOP action to CodexVpn instead of calling
      // stopService. The service handles it later, so a delayed refresh picks up the cleared flag.
      startService(new Intent(this, CodexVpn.class).setAction(CodexVpn.ACTION_STOP));
      refresh();
      status.postDelayed(this::refresh, 800);
    });
    root.addView(stop);

    Button customize = new Button(this);
    customize.setText("Customize");
    customize.setOnClickListener(v -> startActivity(new Intent(this, CustomizeActivity.class)));
    root.addView(customize);

    Button history = new Button(this);
    history.setText("Fight history");
    history.setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
    root.addView(history);

    // Hidden until refresh finds Updater.latest set by the background check.
    update = new Button(this);
    update.setVisibility(View.GONE);
    update.setOnClickListener(v -> {
      Updater.update(this);
      refresh();
    });
    root.addView(update);

    status = new TextView(this);
    status.setTextSize(15);
    status.setTextColor(Color.rgb(244, 234, 210));
    status.setTypeface(brawler);
    status.setPadding(0, 48, 0, 0);
    root.addView(status);

    setContentView(root);
    // The autostart extra posts start, so it runs after onCreate has finished and the content view
    // is set.
    if (getIntent().getBooleanExtra("autostart", false)) root.post(this::start);
    Updater.check(this);
    // Updater.check answers on its own thread, so this delayed refresh is what reveals the update
    // button if the check finished within 3 seconds.
    root.postDelayed(this::refresh, 3000);
  }

  @Override protected void onResume() {
    super.onResume();
    refresh();
  }

  private void refresh() {
    // A service problem outranks the running flag, and an updater problem set below overrides
    // both.
    status.setText(CodexVpn.problem != null ? CodexVpn.problem
        : CodexVpn.running ? "Running. Open Celtic Heroes and play."
            : "Not running.");
    if (Updater.latest != null) {
      update.setVisibility(View.VISIBLE);
      // Updater.busy stays true from the tap until the download fails or the installer reports a
      // final status, so the label reads Updating… meanwhile.
      update.setText(Updater.busy ? "Updating…" : "Update to v" + Updater.latest);
      if (Updater.problem != null) status.setText(Updater.problem);
    }
  }

  private void start() {
    // Without the overlay permission it opens that settings page and returns, so the user has to
    // press Start again.
    if (!Settings.canDrawOverlays(this)) {
      status.setText("Allow \"Display over other apps\" for Codex Overlay, "
          + "then come back and press Start again.");
      startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
      return;
    }
    // prepare returns null when VPN consent is already granted. The result handler is then called
    // directly with RESULT_OK and no data, so both paths share one start sequence.
    Intent consent = VpnService.prepare(this);
    if (consent != null) {
      startActivityForResult(consent, REQ_VPN);
    } else {
      onActivityResult(REQ_VPN, RESULT_OK, null);
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    if (code != REQ_VPN) return;
    if (result != RESULT_OK) {
      status.setText("The VPN connection is needed to read the game's traffic.");
      return;
    }
    // Clears an earlier service error so the refresh below can show the new state.
    CodexVpn.problem = null;
    try {
      // The demo flag is forwarded from the intent that launched this activity, not from the
      // consent result.
      startForegroundService(new Intent(this, CodexVpn.class)
          .putExtra("demo", getIntent().getBooleanExtra("demo", false)));
    } catch (IllegalStateException e) {
      // the service start was refused: tell the user instead of crashing
      status.setText("Couldn't start. Open this screen and press Start again.");
      return;
    }
    // The 800 ms delay gives the service time to set running or problem before the status is
    // redrawn.
    status.postDelayed(this::refresh, 800);
  }

}
