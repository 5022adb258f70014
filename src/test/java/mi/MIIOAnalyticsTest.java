/*
 * Tests socket-level counting on a loopback client and accepted-server pair built fresh for each
 * test. Each test moves bytes across the pair, then reads records from getMap, keyed by peer
 * address and port, or connected destinations from getSocketMap. The tests check byte counts on
 * both sides, that each map read empties its map, the address filter, attribution to the thread's
 * call and request, and the numbered-key map form.
 */
package mi;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MICallInterface;
import java.net.MIIOAnalytics;
import java.net.MIIOAnalytics.IPPort;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MIIOAnalyticsTest {

    /** A caller's call or request: adds up what it is given. */
    static class Recorder implements MICallInterface {
        long rx, tx;
        /**
         * Gets one entry per three-argument add, with the two-argument ones passing false, so a
         * test can see which flag each count carried.
         */
        List<Boolean> flags = new ArrayList<>();
        public void addTx(long tx) { this.tx += tx; }
        public void addRx(long rx) { this.rx += rx; }
        public void addRx(IPPort ipport, long rx) { addRx(ipport, rx, false); }
        public void addTx(IPPort ipport, long tx) { addTx(ipport, tx, false); }
        public void addRx(IPPort ipport, long rx, boolean flag) { this.rx += rx; flags.add(flag); }
        public void addTx(IPPort ipport, long tx, boolean flag) { this.tx += tx; flags.add(flag); }
        public void start() { }
        public void complete() { }
        public void complete(Throwable e) { }
    }

    /** The factory can be set once per JVM; the other test class may have set it. */
    static void initializeOnce() throws Exception {
        try {
            // A second call throws SocketException, which is swallowed so that whichever test
            // class runs first does the setup.
            MIIOAnalytics.initialize();
        } catch (SocketException alreadySet) {
        }
    }

    ServerSocket server;
    Socket client, accepted;

    @BeforeClass
    public static void initialize() throws Exception {
        initializeOnce();
    }

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        client = new Socket(server.getInetAddress(), server.getLocalPort());
        accepted = server.accept();
        // Both results are dropped: each call empties its map, so bytes from earlier tests and
        // this setup's connect leave no entries behind.
        MIIOAnalytics.getMap();
        MIIOAnalytics.getSocketMap();
    }

    @After
    public void close() throws Exception {
        // Removing both thread locals keeps a failed test's recorders from counting the next
        // test's traffic.
        MIIOAnalytics.removeThreadLocal();
        MIIOAnalytics.removeReqThreadLocal();
        client.close();
        accepted.close();
        server.close();
    }

    static MIIOAnalytics record(Map map, Socket peerOf) {
        // getPort is the peer's port, so for client this finds the record for the server's port,
        // and for accepted the record for the client's ephemeral port.
        return (MIIOAnalytics) map.get(new IPPort("127.0.0.1", peerOf.getPort()));
    }

    @Test
    public void countsBothSidesPerDestination() throws Exception {
        client.getOutputStream().write(new byte[] {1, 2, 3, 4, 5});
        InputStream in = accepted.getInputStream();
        assertEquals(1, in.read());
        // The single-byte read and the array read both count: 1 plus 4 gives the 5 checked below.
        assertEquals(4, in.read(new byte[10]));
        accepted.getOutputStream().write(new byte[] {6, 7, 8});
        accepted.close();
        assertEquals(3, client.getInputStream().read(new byte[10]));
        // The end-of-stream read returns -1 and must add nothing, leaving rx at 3.
        assertEquals(-1, client.getInputStream().read());

        Map map = MIIOAnalytics.getMap();
        MIIOAnalytics toServer = record(map, client);
        assertEquals(5, toServer.getTx().get());
        assertEquals(3, toServer.getRx().get());
        assertEquals(server.getLocalPort(), toServer.getPort());
        MIIOAnalytics toClient = record(map, accepted);
        assertEquals(5, toClient.getRx().get());
        assertEquals(3, toClient.getTx().get());
    }

    @Test
    public void failedWriteCountsNothing() throws Exception {
        OutputStream out = client.getOutputStream();
        out.write(1);
        client.shutdownOutput();
        try {
            out.write(new byte[100]);
            fail("write after shutdown");
        } catch (SocketException expected) {
        }
        // Only the byte written before shutdown is counted; the rejected 100 bytes are not.
        assertEquals(1, record(MIIOAnalytics.getMap(), client).getTx().get());
    }

    @Test
    public void onlyPrivateAndLoopbackIpv4AreRequired() throws Exception {
        for (String ip : new String[] {"10.1.2.3", "127.0.0.1", "172.16.0.1", "192.168.1.1"}) {
            assertTrue(ip, MIIOAnalytics.isRequiredIp(InetAddress.getByName(ip)));
        }
        for (String ip : new String[] {"8.8.8.8", "11.0.0.1", "::1", "fe80::1"}) {
            assertFalse(ip, MIIOAnalytics.isRequiredIp(InetAddress.getByName(ip)));
        }
    }

    @Test
    public void getMapDrains() throws Exception {
        client.getOutputStream().write(new byte[2]);
        MIIOAnalytics first = record(MIIOAnalytics.getMap(), client);
        assertEquals(2, first.getTx().get());
        assertEquals("127.0.0.1", first.getDestination());
        // The first getMap took the record, so the second finds none, and the next write starts a
        // new record at 3 rather than 5.
        assertNull(record(MIIOAnalytics.getMap(), client));
        client.getOutputStream().write(new byte[3]);
        assertEquals(3, record(MIIOAnalytics.getMap(), client).getTx().get());
    }

    @Test
    public void getSocketMapDrainsConnectedDestinations() throws Exception {
        Socket second = new Socket(server.getInetAddress(), server.getLocalPort());
        // second is never accepted, but its connect still completes; setup already drained the
        // first client's entry.
        Map sockets = MIIOAnalytics.getSocketMap();
        assertTrue(sockets.containsKey(new IPPort("127.0.0.1", server.getLocalPort())));
        assertTrue(MIIOAnalytics.getSocketMap().isEmpty());
        second.close();
    }

    @Test
    public void attributesTrafficToCallAndRequest() throws Exception {
        accepted.getOutputStream().write(new byte[2]);
        Recorder call = new Recorder(), req = new Recorder();
        MIIOAnalytics.setThreadLocal(call);
        MIIOAnalytics.setReqThreadLocal(req);
        client.getOutputStream().write(new byte[4]);
        // The server's 2 bytes were written before the recorders were set, but they count because
        // this read happens now.
        client.getInputStream().read(new byte[2]);
        MIIOAnalytics.removeThreadLocal();
        client.getOutputStream().write(1);
        MIIOAnalytics.removeReqThreadLocal();
        client.getOutputStream().write(1);

        assertEquals(4, call.tx);
        assertEquals(2, call.rx);
        assertEquals(5, req.tx);
        assertEquals(2, req.rx);
        // Traced: the 4-byte write and the 2-byte read happen while a call is set and carry true;
        // the 1-byte write after the call is removed carries false; the last byte reaches neither
        // recorder.
        assertEquals(List.of(true, true, false), req.flags);
    }

    @Test
    public void mapFormRoundTrips() throws Exception {
        client.getOutputStream().write(new byte[7]);
        MIIOAnalytics rec = record(MIIOAnalytics.getMap(), client);
        Map<Integer, Object> map = MIIOAnalytics.asMap(rec);
        assertEquals(0L, map.get(1));
        assertEquals(7L, map.get(2));
        assertEquals("127.0.0.1", map.get(3));
        // Keys 1 to 5 hold rx, tx, destination, time and port, with counts as Long and the port as
        // Integer.
        assertEquals(rec.getTime(), map.get(4));
        assertEquals(server.getLocalPort(), map.get(5));

        assertEquals(map, MIIOAnalytics.asMap(MIIOAnalytics.getObject(map)));
        Map<Integer, Object> defaults = MIIOAnalytics.asMap(MIIOAnalytics.getObject(new HashMap<>()));
        // getObject reverses asMap, and an empty map yields a record whose fields take these
        // defaults.
        assertEquals(Map.of(1, 0L, 2, 0L, 3, "", 4, 0L, 5, 0), defaults);
    }
}
