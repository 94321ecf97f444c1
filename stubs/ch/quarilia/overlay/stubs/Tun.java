/*
 * Stands in for the phone's tun device: two connected loopback UDP channels. open sets up a pair
 * and returns the game app's end, where tests and the start write the game's IPv4 packets and read
 * the replies; establish takes the other end, wrapped as the ParcelFileDescriptor CodexVpn reads
 * and writes. Each datagram carries one whole packet, as a read on a tun does.
 */
package ch.quarilia.overlay.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class Tun {
    /** CodexVpn's tunnel address, the source of every packet the game sends. */
    public static final String ADDRESS = "10.215.173.1";

    private static DatagramChannel pending;

    private Tun() {
    }

    /** Sets up the tun for the next establish and returns the game app's end of it. */
    public static synchronized DatagramChannel open() throws IOException {
        DatagramChannel game = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        pending = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        pending.connect(game.getLocalAddress());
        game.connect(pending.getLocalAddress());
        return game;
    }

    static synchronized ParcelFileDescriptor take() {
        if (pending == null) {
            return null;
        }
        ParcelFileDescriptor end = new End(pending);
        pending = null;
        return end;
    }

    /** The IPv4/UDP packet the game sends from ADDRESS:port to the given end. */
    public static byte[] packet(int port, InetSocketAddress to, byte[] payload) throws IOException {
        byte[] p = new byte[28 + payload.length];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(InetAddress.getByName(ADDRESS).getAddress(), 0, p, 12, 4);
        System.arraycopy(to.getAddress().getAddress(), 0, p, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        sum = ~sum;
        p[10] = (byte) (sum >> 8);
        p[11] = (byte) sum;
        p[20] = (byte) (port >> 8);
        p[21] = (byte) port;
        p[22] = (byte) (to.getPort() >> 8);
        p[23] = (byte) to.getPort();
        p[24] = (byte) ((8 + payload.length) >> 8);
        p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    /** The channel's own descriptor, which the JDK keeps in DatagramChannelImpl's field fd. */
    private static FileDescriptor fd(DatagramChannel channel) {
        try {
            Field fd = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
            fd.setAccessible(true);
            return (FileDescriptor) fd.get(channel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A hidden static method of the JDK's sun.nio.ch, which the tests' argLine opens. */
    private static Object nio(String type, String method, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        Method m = Class.forName("sun.nio.ch." + type).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * CodexVpn's end of the tun. Its streams get a second FileDescriptor for the socket, because
     * on the JVM, unlike on a phone, closing such a stream closes the descriptor: close marks that
     * one closed, shuts the socket down so a read blocked on it (readTun's) returns, and leaves
     * closing the socket to the channel alone. Robolectric's own close would look for a file.
     */
    private static final class End extends ParcelFileDescriptor {
        private final DatagramChannel channel;
        private final FileDescriptor streams;

        End(DatagramChannel channel) {
            super(fd(channel));
            this.channel = channel;
            try {
                streams = (FileDescriptor) nio("IOUtil", "newFD", new Class<?>[]{int.class},
                        nio("IOUtil", "fdVal", new Class<?>[]{FileDescriptor.class}, fd(channel)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return streams;
        }

        @Override
        public void close() throws IOException {
            try {
                nio("IOUtil", "setfdVal", new Class<?>[]{FileDescriptor.class, int.class}, streams, -1);
                nio("Net", "shutdown", new Class<?>[]{FileDescriptor.class, int.class}, fd(channel), 2);
                // what the skipped ParcelFileDescriptor.close would end: its leak warning
                Field guard = ParcelFileDescriptor.class.getDeclaredField("mGuard");
                guard.setAccessible(true);
                guard.getType().getMethod("close").invoke(guard.get(this));
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            } finally {
                channel.close();
            }
        }
    }
}
