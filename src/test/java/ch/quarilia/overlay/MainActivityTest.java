/*
 * The launcher's Start and Stop: the overlay permission asked for first, then the VPN consent,
 * then CodexVpn started with the launch's demo flag; a refused consent, the STOP command, and the
 * service's problem on the status line.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric runs MainActivity and CodexVpn and stands in for the overlay setting and VPN
 * consent.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void idle() {
        // These statics carry between tests, and the Stop test sets running, so each test starts
        // not running, with no problem and no update.
        CodexVpn.running = false;
        CodexVpn.problem = null;
        Updater.latest = null;
    }

    private static ActivityController<MainActivity> open(Intent launch) {
        // setup() takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static void press(Activity screen, String label) {
        CustomizeActivityTest.find(screen.getWindow().getDecorView(), Button.class, label).performClick();
    }

    /** The status line, the last view. */
    static String status(Activity screen) {
        // Depends on the layout: the content view's first child is the screen's root, and the
        // status line is its last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void startWithoutOverlayPermissionOpensItsSettings() {
        // With drawing over other apps refused, Start has to open that setting first.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity screen = open(new Intent()).get();
        press(screen, "Start overlay");

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:ch.quarilia.overlay", opened.getDataString());
        assertTrue(status(screen).startsWith("Allow \"Display over other apps\""));
        // No service is started until the permission is granted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWithConsentStartsCodexVpnWithTheDemoFlagAndShowsItsProblem() {
        ShadowSettings.setCanDrawOverlays(true);
        // A null prepare result means consent is already given, so Start goes straight to the
        // service.
        ShadowVpnService.setPrepareResult(null);
        MainActivity screen = open(new Intent().putExtra("demo", true)).get();
        press(screen, "Start overlay");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CodexVpn.class.getName(), started.getComponent().getClassName());
        // The demo flag from the launch intent is passed on to the service.
        assertTrue(started.getBooleanExtra("demo", false));
        // the game isn't installed here, so the service reports that, and the delayed refresh shows it
        Robolectric.buildService(CodexVpn.class, started).create().startCommand(0, 1);
        // The status refresh is delayed; idling 800 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("Celtic Heroes isn't installed on this device.", status(screen));
    }

    @Test
    public void refusedConsentSaysTheVpnIsNeeded() {
        ShadowSettings.setCanDrawOverlays(true);
        // A non-null prepare result is the consent screen, which is started for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity screen = open(new Intent()).get();
        press(screen, "Start overlay");

        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled result stands for the user refusing consent.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("The VPN connection is needed to read the game's traffic.", status(screen));
        // A refusal leaves the service unstarted.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopSendsTheStopCommandAndTheStatusReadsNotRunning() {
        CodexVpn.running = true;
        ActivityController<MainActivity> screen = open(new Intent());
        // The status line reads CodexVpn.running as soon as the screen is built.
        assertEquals("Running. Open Celtic Heroes and play.", status(screen.get()));
        press(screen.get(), "Stop overlay");

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(CodexVpn.ACTION_STOP, stop.getAction());
        // The service gets the STOP intent and handles it, which clears running.
        Robolectric.buildService(CodexVpn.class, stop).create().startCommand(0, 1);
        // the service handled STOP after the click's refresh; the delayed one shows it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("Not running.", status(screen.get()));
    }
}
