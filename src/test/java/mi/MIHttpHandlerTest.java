/*
 * Tests the counting HTTP and HTTPS stream handlers against two loopback servers made fresh for
 * each test. One is an HttpServer that answers every request with the five bytes hello and logs
 * its request URI; the other is a socket that listens but never accepts. Each test fetches /x
 * through a handler, then looks up the record for the port the bytes are expected to have gone to.
 */
package mi;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MIHttpHandler;
import java.net.MIHttpsHandler;
import java.net.MIIOAnalytics;
import java.net.MIIOAnalytics.IPPort;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MIHttpHandlerTest {

    HttpServer http;
    ServerSocket silent;
    List<String> requested = new ArrayList<>();

    @BeforeClass
    public static void initialize() throws Exception {
        MIIOAnalyticsTest.initializeOnce();
    }

    @Before
    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        http.start();
        // accepts nothing: a client's bytes wait in its backlog and its reads time out
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The result is dropped: as getMapDrains expects, each call empties the map, so records
        // from earlier tests do not add to these counts.
        MIIOAnalytics.getMap();
    }

    @After
    public void stop() throws Exception {
        http.stop(0);
        silent.close();
    }

    static MIIOAnalytics record(int port) throws Exception {
        return (MIIOAnalytics) MIIOAnalytics.getMap().get(new IPPort("127.0.0.1", port));
    }

    static String fetch(String protocol, int port, URLStreamHandler handler) throws Exception {
        URLConnection connection = new URL(protocol, "127.0.0.1", port, "/x", handler).openConnection();
        // Against the silent socket no answer ever comes, so the one-second timeout turns a hang
        // into an IOException.
        connection.setReadTimeout(1000);
        return new String(connection.getInputStream().readAllBytes());
    }

    @Test
    public void httpHandlerCountsTheExchange() throws Exception {
        assertEquals("hello", fetch("http", http.getAddress().getPort(), new MIHttpHandler()));
        MIIOAnalytics rec = record(http.getAddress().getPort());
        assertTrue(rec.getTx().get() > 0);
        // This must be more than five bytes because the status line and headers are counted along
        // with the body.
        assertTrue(rec.getRx().get() > "hello".length());
    }

    @Test
    public void httpHandlerSendsToItsProxy() throws Exception {
        // nothing listens on port 1: only the proxy can answer
        assertEquals("hello", fetch("http", 1, new MIHttpHandler("127.0.0.1", http.getAddress().getPort())));
        // A request sent to a proxy names the full URL, so this logged URI shows that the request
        // for port 1 went to the proxy.
        assertEquals(List.of("http://127.0.0.1:1/x"), requested);
    }

    @Test
    public void httpsHandlerCountsTheClientHello() throws Exception {
        try {
            fetch("https", silent.getLocalPort(), new MIHttpsHandler());
            fail("no TLS server");
        } catch (IOException expected) {
        }
        // The TCP connect completes into the backlog, so the client's first TLS bytes are sent and
        // counted before the read times out.
        assertTrue(record(silent.getLocalPort()).getTx().get() > 0);
    }

    @Test
    public void httpsHandlerSendsToItsProxy() throws Exception {
        try {
            fetch("https", 1, new MIHttpsHandler("127.0.0.1", silent.getLocalPort()));
            fail("the proxy does not answer");
        } catch (IOException expected) {
            // A refused connect would mean port 1 itself was tried; any other IOException means
            // the proxy was reached.
            assertFalse(expected instanceof java.net.ConnectException);
        }
        assertTrue(record(silent.getLocalPort()).getTx().get() > 0);
    }
}
