/*
 * Runs CodexVpn's relay against the stand-ins: a game packet written into the tun must reach the
 * game server, and the server's reply must come back out of the tun as a well-formed IPv4/UDP
 * packet for the game's port, with both payloads handed to the decoder.
 */
package ch.quarilia.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import ch.quarilia.overlay.stubs.Device;
import ch.quarilia.overlay.stubs.GameServer;
import ch.quarilia.overlay.stubs.Tun;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    @Test
    public void gamePacketIsRelayedAndTheReplyComesBackAsIpv4() throws Exception {
        Device.install(CodexVpn.GAME);

        try (GameServer server = new GameServer(new File("stubs/demo.tsv"));
                DatagramChannel tun = Tun.open()) {
            // the first game row that the server answers
            int row = 0;
            // Stops at a game row followed directly by a server row; for rows game, game, server,
            // it stops at index 1.
            while (!server.rows.get(row).game || server.rows.get(row + 1).game) {
                row++;
            }
            byte[] sent = server.rows.get(row).payload, reply = server.rows.get(row + 1).payload;
            int replies = 0;
            // Counts the server rows after the sent one, up to the next game row; each is expected
            // to reach the decoder.
            while (!server.rows.get(row + 1 + replies).game) {
                replies++;
            }
            // Read before the service starts, because the decoder is static and may already hold
            // counts from earlier tests.
            long before = counted();
            ServiceController<CodexVpn> vpn =
                    Robolectric.buildService(CodexVpn.class, new Intent()).create().startCommand(0, 1);
            try {
                // Source port 40000 must come back as the reply's destination port.
                tun.write(ByteBuffer.wrap(Tun.packet(40000, server.address(), sent)));
                DatagramPacket in = new DatagramPacket(new byte[65535], 65535);
                // A 5 s timeout makes a missing reply fail the test instead of blocking it.
                tun.socket().setSoTimeout(5000);
                tun.socket().receive(in);
                byte[] p = Arrays.copyOf(in.getData(), in.getLength());

                assertArrayEquals(sent, server.received.get(0));
                assertEquals(0x45, p[0]);
                assertEquals(17, p[9]);
                // The total-length field at offset 2 must equal the datagram's size.
                assertEquals(p.length, word(p, 2));
                int sum = 0;
                for (int i = 0; i < 20; i += 2) {
                    sum += word(p, i);
                }
                while (sum >> 16 != 0) {
                    sum = (sum & 0xffff) + (sum >> 16);
                }
                // Ones'-complement sum of the ten header words with the carries folded back in; a
                // correct header checksum makes it 0xffff.
                assertEquals("header checksum", 0xffff, sum);
                assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(p, 12, 16));
                assertArrayEquals(new byte[] {10, (byte) 215, (byte) 173, 1}, Arrays.copyOfRange(p, 16, 20));
                assertEquals(server.address().getPort(), word(p, 20));
                assertEquals(40000, word(p, 22));
                // UDP length is 8 header bytes plus the payload, so a 100-byte reply gives 108.
                assertEquals(8 + reply.length, word(p, 24));
                // The payload starts at 28: 20 IPv4 header bytes plus 8 UDP bytes.
                assertArrayEquals(reply, Arrays.copyOfRange(p, 28, p.length));

                // each reply is fed after it is written back
                for (int wait = 0; wait < 50 && counted() < before + 1 + replies; wait++) {
                    Thread.sleep(100);
                }
                assertEquals(before + 1 + replies, counted());
            } finally {
                vpn.destroy();
            }
        }
    }

    private static long counted() {
        synchronized (CodexVpn.decoder) {
            // Errors count too, so a payload the decoder fails to parse still counts as fed.
            return CodexVpn.decoder.packets + CodexVpn.decoder.errors;
        }
    }

    private static int word(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }
}
