/*
 * Stands in for the game's server: a UDP server on 127.0.0.1 that plays its side of a capture. Each
 * datagram from the game is matched to the next game row of the capture with the same payload, and
 * answered with the server rows that follow that row, each at its recorded offset after that row,
 * so the relay, writeBack and the decoder see both directions in the capture's timing. The capture
 * has CodexVpn's demo format: time, source and destination address and port, and the payload as
 * hex, after a frame number.
 */
package ch.quarilia.overlay.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public final class GameServer implements Closeable {
    /** One row of the capture: who sent it, when, and what. */
    public static final class Row {
        public final boolean game;
        public final double time;
        public final byte[] payload;

        Row(boolean game, double time, byte[] payload) {
            this.game = game;
            this.time = time;
            this.payload = payload;
        }
    }

    public final List<Row> rows = new ArrayList<>();
    /** Every datagram that arrived from the game, oldest first. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    private final DatagramSocket socket;
    private int next;

    public GameServer(File capture) throws IOException {
        for (String line : Files.readAllLines(capture.toPath())) {
            String[] c = line.split("\t");
            if (c.length != 7 || c[6].isEmpty()) {
                continue;
            }
            String hex = c[6].replace(":", "");
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            rows.add(new Row(c[2].equals(Tun.ADDRESS), Double.parseDouble(c[1]), b));
        }
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread serve = new Thread(this::serve, "game-server");
        serve.setDaemon(true);
        serve.start();
    }

    /** Where the game's packets go: 127.0.0.1 and this server's port. */
    public InetSocketAddress address() {
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                in.setLength(buffer.length);
                socket.receive(in);
                byte[] got = Arrays.copyOf(buffer, in.getLength());
                SocketAddress from = in.getSocketAddress();
                received.add(got);
                long at = System.nanoTime();
                int row = find(got);
                for (int i = row + 1; row >= 0 && i < rows.size() && !rows.get(i).game; i++) {
                    pause(at, rows.get(i).time - rows.get(row).time);
                    byte[] reply = rows.get(i).payload;
                    socket.send(new DatagramPacket(reply, reply.length, from));
                }
            }
        } catch (IOException closed) {
            // close ends the server
        }
    }

    /** Sleeps until secs after start, a System.nanoTime(), as the capture's times space its rows. */
    public static void pause(long start, double secs) {
        long until = start + Math.round(secs * 1e9);
        while (System.nanoTime() < until) {
            LockSupport.parkNanos(until - System.nanoTime());
        }
    }

    /** The next game row from where the last match left off, wrapping around; -1 if none. */
    private int find(byte[] got) {
        for (int k = 0; k < rows.size(); k++) {
            int i = (next + k) % rows.size();
            if (rows.get(i).game && Arrays.equals(rows.get(i).payload, got)) {
                next = i + 1;
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() {
        socket.close();
    }
}
