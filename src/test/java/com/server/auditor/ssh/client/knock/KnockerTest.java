/*
 * Checks port knocking started through ConnectionLauncher.setupPortForwarding. A comma-separated
 * list of port:protocol entries is knocked at the host in order, and a Knocker.KnockListener gets
 * one onKnocked call per entry, then onCompleted. Real loopback sockets on ephemeral ports receive
 * the knocks, and the test idles the main looper while it waits for the callbacks.
 */
package com.server.auditor.ssh.client.knock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnockerTest {

    /**
     * A TCP then a UDP knock reach the loopback ports, and the listener hears each in order, then
     * the end.
     */
    @Test
    public void knocksReachThePortsInOrderAndTellTheListener() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick free ports. A backlog of one holds the single TCP knock
        // until accept is called below.
        try (ServerSocket tcp = new ServerSocket(0, 1, loopback);
             DatagramSocket udp = new DatagramSocket(0, loopback)) {
            // Events are recorded as "PROTOCOL n/total". For example, the first of two entries, a
            // TCP one, gives "TCP 1/2".
            final List<String> events = new ArrayList<>();
            Knocker.KnockListener listener = new Knocker.KnockListener() {
                @Override
                public void onKnocked(KnockProtocol protocol, int knockNumber, int totalKnocks) {
                    events.add(protocol + " " + knockNumber + "/" + totalKnocks);
                }

                @Override
                public void onCompleted() {
                    events.add("done");
                }
            };
            Host host = new Host("127.0.0.1");

            // The spec string reads like "41234:tcp, 41235:udp", with a space after the comma that
            // the parser must accept.
            ConnectionLauncher.setupPortForwarding(host, tcp.getLocalPort() + ":tcp, " + udp.getLocalPort() + ":udp", listener);

            // Waits at most five seconds of real time for onCompleted, idling the looper every 10
            // ms so posted callbacks can run.
            long deadline = System.currentTimeMillis() + 5000;
            while (!events.contains("done") && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertArrayEquals(new String[] {"TCP 1/2", "UDP 2/2", "done"}, events.toArray());

            // The TCP knock is only a connection, already queued in the backlog, so accept returns
            // it at once. Its peer address must be the loopback address.
            tcp.setSoTimeout(1000);
            try (Socket knocked = tcp.accept()) {
                assertEquals(loopback, knocked.getInetAddress());
            }
            udp.setSoTimeout(1000);
            // The datagram must carry exactly 3 bytes. The 8-byte buffer leaves room to detect a
            // longer payload.
            DatagramPacket packet = new DatagramPacket(new byte[8], 8);
            udp.receive(packet);
            assertEquals(3, packet.getLength());

            // An unknown type in the list knocks nothing, not even the entries before it.
            events.clear();
            // Because icmp is rejected, the list is refused before its valid TCP entry is tried.
            // The wait and idle give any knock time to show up as an event.
            ConnectionLauncher.setupPortForwarding(host, tcp.getLocalPort() + ":tcp, 7:icmp", listener);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, events.size());
            // The short timeout turns "nothing arrived" into the expected SocketTimeoutException.
            // Any accepted connection fails the test.
            tcp.setSoTimeout(300);
            try (Socket unexpected = tcp.accept()) {
                throw new AssertionError("knocked " + unexpected);
            } catch (java.net.SocketTimeoutException expected) {
                // no knock arrived
            }
        }
    }
}
