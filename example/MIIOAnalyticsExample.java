/*
 * Fetches every URL named on the command line through a counting HTTP or HTTPS handler, then
 * prints the traffic that was recorded. One Totals is installed as the thread's call and another
 * as its request before the loop, so both add up the bytes of every fetch made on this thread.
 * Both are removed before any results are read. The printout goes from the per-destination records
 * of getMap, to the destinations of getSocketMap, to the two running totals.
 */
import java.io.InputStream;
import java.net.MICallInterface;
import java.net.MIHttpHandler;
import java.net.MIHttpsHandler;
import java.net.MIIOAnalytics;
import java.net.MIIOAnalytics.IPPort;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * The caller's part: counts the traffic of fetching each URL given, then prints what was counted.
 * $JAVA_HOME/bin/java --patch-module java.base=target/classes example/MIIOAnalyticsExample.java URL...
 */
public class MIIOAnalyticsExample {

    /** A call or request of the caller's: adds up what it is given. */
    static class Totals implements MICallInterface {
        /**
         * Every overload, whatever its address or flag, folds its count into these two sums, so rx
         * and tx hold all bytes received and sent across the fetches.
         */
        long rx, tx;
        public void addTx(long tx) { this.tx += tx; }
        public void addRx(long rx) { this.rx += rx; }
        public void addRx(IPPort ipport, long rx) { this.rx += rx; }
        public void addTx(IPPort ipport, long tx) { this.tx += tx; }
        public void addRx(IPPort ipport, long rx, boolean flag) { this.rx += rx; }
        public void addTx(IPPort ipport, long tx, boolean flag) { this.tx += tx; }
        public void start() { }
        public void complete() { }
        public void complete(Throwable e) { }
    }

    public static void main(String[] args) throws Exception {
        MIIOAnalytics.initialize();
        Totals call = new Totals(), request = new Totals();
        MIIOAnalytics.setThreadLocal(call);
        MIIOAnalytics.setReqThreadLocal(request);
        for (String arg : args) {
            try {
                URL given = new URL(arg);
                // Any protocol other than https, http included, gets the plain handler.
                URLStreamHandler handler = given.getProtocol().equals("https")
                        ? new MIHttpsHandler() : new MIHttpHandler();
                // A URL uses a custom handler only if it is given when the URL is built, so the
                // parsed URL is rebuilt from its parts; a port of -1 keeps the protocol's default.
                URL url = new URL(given.getProtocol(), given.getHost(), given.getPort(),
                        given.getFile(), handler);
                try (InputStream in = url.openStream()) {
                    System.out.println(arg + ": " + in.readAllBytes().length + " bytes");
                }
            } catch (Exception e) {
                // A malformed URL or failed fetch is printed, and the loop moves on to the next
                // argument.
                System.out.println(arg + ": " + e);
            }
        }
        MIIOAnalytics.removeThreadLocal();
        MIIOAnalytics.removeReqThreadLocal();
        for (Object record : MIIOAnalytics.getMap().values()) {
            MIIOAnalytics analytics = (MIIOAnalytics) record;
            System.out.println("traffic " + analytics.getDestination() + ":" + analytics.getPort()
                    + " " + MIIOAnalytics.asMap(analytics).values());
        }
        for (Object destination : MIIOAnalytics.getSocketMap().keySet()) {
            IPPort ipPort = (IPPort) destination;
            System.out.println("connected " + ipPort.getIP() + ":" + ipPort.getPort());
        }
        System.out.println("call rx=" + call.rx + " tx=" + call.tx);
        System.out.println("request rx=" + request.rx + " tx=" + request.tx);
    }
}
