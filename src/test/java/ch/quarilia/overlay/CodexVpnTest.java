/*
 * CodexVpn's start and teardown: a start without the game installed reports it and ends the
 * service; STOP and a revoked tunnel close the tun, the flow sockets and the overlay; a demo start
 * merges the replayed capture into the live history, and a malformed capture merges nothing.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import ch.quarilia.overlay.stubs.Device;
import ch.quarilia.overlay.stubs.Tun;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CodexVpnTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the two static fields before each test, because they outlive a service instance and
     * would otherwise carry one test's running flag or error text into the next.
     */
    @Before
    public void stopped() {
        CodexVpn.running = false;
        CodexVpn.problem = null;
    }

    /**
     * Lists the views attached through the shadowed window manager, so the overlay counts as shown
     * exactly when this list is nonempty.
     */
    private List<?> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void startWithoutTheGameSaysSoAndStops() {
        // No game is installed here, so the very first start command must fail, set the message
        // and stop the service.
        CodexVpn vpn = Robolectric.buildService(CodexVpn.class, new Intent()).create().startCommand(0, 1).get();
        assertEquals("Celtic Heroes isn't installed on this device.", CodexVpn.problem);
        assertFalse(CodexVpn.running);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }

    @Test
    public void stopAndRevokeCloseTheTunTheFlowsAndTheOverlay() throws Exception {
        Device.install(CodexVpn.GAME);
        // Runs the same check twice, once ending with the STOP intent and once with revocation,
        // each pass with its own tun and server socket.
        for (boolean revoke : new boolean[] {false, true}) {
            // Port 0 gives the server a free ephemeral port, which the packet below targets.
            try (DatagramChannel tun = Tun.open(); DatagramSocket server = new DatagramSocket(0)) {
                ServiceController<CodexVpn> vpn =
                        Robolectric.buildService(CodexVpn.class, new Intent()).create().startCommand(0, 1);
                assertTrue(CodexVpn.running);
                assertFalse(windows().isEmpty());
                // a game packet opens a flow
                InetSocketAddress to = new InetSocketAddress("127.0.0.1", server.getLocalPort());
                // The packet's source port 40123 is what names the flow thread checked below as
                // codex-flow-40123.
                tun.write(ByteBuffer.wrap(Tun.packet(40123, to, new byte[3])));
                server.setSoTimeout(5000);
                // Returns only once the service has forwarded a datagram to the server, which
                // proves the flow is open; with the five-second timeout a missing flow fails the
                // test instead of hanging it.
                server.receive(new DatagramPacket(new byte[9], 9));

                if (revoke) {
                    vpn.get().onRevoke();
                } else {
                    // Sends STOP as a second start command (start id 2) to the already running
                    // service.
                    vpn.withIntent(new Intent(CodexVpn.ACTION_STOP)).startCommand(0, 2);
                }
                assertFalse(CodexVpn.running);
                assertTrue(windows().isEmpty());
                // their blocked reads end only when the tun and the flow socket are closed
                assertTrue("the tun is still open", ended("codex-tun"));
                assertTrue("the flow is still open", ended("codex-flow-40123"));
                // Destroyed only after the checks, so they show that STOP or revocation alone did
                // the teardown.
                vpn.destroy();
            }
        }
    }

    /**
     * Polls the live threads every 20 ms for up to five seconds and returns true as soon as no
     * thread carries the given name, false if one still does at the deadline.
     */
    private static boolean ended(String thread) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)))
                return true;
        return false;
    }

    /** A demo start with this demo.tsv, once its replay has ended. */
    private ServiceController<CodexVpn> demo(byte[] capture) throws Exception {
        Device.install(CodexVpn.GAME);
        Files.write(new File(app.getExternalFilesDir(null), "demo.tsv").toPath(), capture);
        // Leaves the tun closed before the demo start, unlike the flow test, which keeps it open.
        Tun.open().close();
        ServiceController<CodexVpn> vpn =
                Robolectric.buildService(CodexVpn.class, new Intent().putExtra("demo", true)).create().startCommand(0, 1);
        // Waits in 50 ms steps, up to five seconds, until the replay has either reported a problem
        // or produced the toon named demo; on timeout it simply returns and leaves the verdict to
        // the caller's assertions.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Reads the decoder under its own lock, since the service updates it from its own
            // threads.
            synchronized (CodexVpn.decoder) {
                if (CodexVpn.problem != null || CodexVpn.decoder.toons.containsKey("demo"))
                    break;
            }
        }
        return vpn;
    }

    @Test
    public void demoMergesTheReplayedFightAndShowsItUnderDemo() throws Exception {
        ServiceController<CodexVpn> vpn = demo(Files.readAllBytes(new File("stubs/demo.tsv").toPath()));
        synchronized (CodexVpn.decoder) {
            Decoder.Toon shown = CodexVpn.decoder.toons.get("demo");
            // Passes the problem text as the failure message, so a missing toon shows why the
            // replay failed.
            assertNotNull(CodexVpn.problem, shown);
            // The fight shown for the demo toon must be one of the fights merged into the shared
            // history.
            assertTrue(CodexVpn.decoder.history.contains(shown.lastFight));
        }
        vpn.destroy();
    }

    @Test
    public void malformedDemoSaysSoAndMergesNothing() throws Exception {
        // Appends one row to an otherwise valid capture whose last field, zz, is not a number.
        String rows = Files.readString(new File("stubs/demo.tsv").toPath())
                + "99\t1754000099.000\t10.215.173.1\t40000\t127.0.0.1\t7000\tzz\n";
        ServiceController<CodexVpn> vpn = demo(rows.getBytes());
        assertTrue(CodexVpn.problem, CodexVpn.problem.startsWith("demo: java.lang.NumberFormatException"));
        synchronized (CodexVpn.decoder) {
            // One bad row rejects the whole capture: even the valid rows before it leave no
            // history and no demo toon.
            assertTrue(CodexVpn.decoder.history.isEmpty());
            assertFalse(CodexVpn.decoder.toons.containsKey("demo"));
        }
        vpn.destroy();
    }
}
