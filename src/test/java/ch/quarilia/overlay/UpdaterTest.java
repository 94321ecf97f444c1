/*
 * The update path against the update-site stand-in: the launcher offers a newer build once the
 * check has found it; Update asks for the install permission first, refuses a download whose
 * SHA-256 doesn't match, and hands a matching one to the installer, whose answers clear busy.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import ch.quarilia.overlay.stubs.ShadowInstaller;
import ch.quarilia.overlay.stubs.UpdateSite;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final byte[] APK = "a newer build".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateSite site;
    private ActivityController<MainActivity> screen;
    private Button update;

    @Before
    public void offered() throws Exception {
        Updater.latest = null;
        Updater.problem = null;
        Updater.busy = false;
        // Updater's fields and the installer's answer are static, so each test resets them before
        // the launcher starts its check.
        ShadowInstaller.status = PackageInstaller.STATUS_SUCCESS;
        site = new UpdateSite(2, "1.1", APK);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> Updater.latest != null);
        // the launcher's delayed refresh reveals the button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The button is found by its text, so the version served above must match "v1.1".
        update = CustomizeActivityTest.find(screen.get().getWindow().getDecorView(), Button.class, "Update to v1.1");
    }

    @After
    public void closeSite() {
        site.close();
    }

    /** Waits for the app's threads, running what they post to the main thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 s, sleeping 20 ms and idling the main looper each round. It returns on
        // timeout without failing and leaves the caller's assertions to report it.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void checkOffersTheNewerBuildOnTheLauncher() {
        assertEquals(View.VISIBLE, update.getVisibility());
    }

    @Test
    public void updateWithoutInstallPermissionOpensItsSettings() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        update.performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("Allow installs from Codex Overlay, then press Update again.", MainActivityTest.status(screen.get()));
        // Without the permission, the click opens the system settings page and leaves busy false.
        assertFalse(Updater.busy);
    }

    @Test
    public void damagedDownloadIsRefused() throws Exception {
        // the site now serves other bytes than the manifest the check read
        site.close();
        // Updater.latest was filled from the first site in setup, so the new bytes come with the
        // version the check already read.
        site = new UpdateSite(2, "1.1", "damaged".getBytes());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update.performClick();

        // The download runs off the main thread and clears busy when it ends.
        until(() -> !Updater.busy);
        assertEquals("Update failed: the download was damaged, try again", Updater.problem);
        // Pausing and resuming refreshes the launcher, which must offer the same update again.
        screen.pause().resume();
        assertEquals("Update to v1.1", update.getText().toString());
    }

    @Test
    public void goodDownloadIsInstalledAndTheInstallersAnswersDriveBusy() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With pending user action, Updater must start the installer's confirm screen itself and
        // stay busy until a final answer.
        ShadowInstaller.status = PackageInstaller.STATUS_PENDING_USER_ACTION;
        update.performClick();
        // The label changes as soon as the click is handled.
        assertEquals("Updating…", update.getText().toString());

        Intent[] prompt = new Intent[1];
        // A one-element array lets the lambda store the intent, since a lambda cannot assign a
        // local variable.
        until(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, prompt[0].getAction());
        assertTrue(Updater.busy);

        app.sendBroadcast(new Intent(app, Updater.Installed.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The broadcast reaches the Installed receiver only when the main looper runs, so busy is
        // checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Updater.busy);
        assertNull(Updater.problem);
    }
}
