/*
 * Accumulates per-destination byte counts for socket traffic. initialize installs
 * MISocketImplFactory, so sockets created afterwards use MISocketImpl, whose streams call addRX
 * and addTX. Each of those finds or creates the entry for the address and port, adds to its atomic
 * counter, and also forwards the count to the current thread's call and request objects when they
 * are set. addSocket records connected endpoints in a separate map. getMap and getSocketMap return
 * the current map and swap in an empty one, so each reading covers activity since the previous
 * reading; asMap and getObject convert an entry to and from an integer-keyed map.
 */
package java.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MIIOAnalytics {

    /**
     * Live counters keyed by address and port; getMap replaces this whole map with a new one.
     */
    static ConcurrentHashMap<IPPort, MIIOAnalytics> analyticsHolder = new ConcurrentHashMap<>();
    /**
     * The map most recently handed out by getMap.
     */
    static ConcurrentHashMap<IPPort, MIIOAnalytics> copyHolder;
    /**
     * Endpoints seen by a successful connect, each stored once with zero counters; swapped out by
     * getSocketMap.
     */
    static ConcurrentHashMap<IPPort, MIIOAnalytics> socketsConnected = new ConcurrentHashMap<>();
    /**
     * Per-thread call that receives bare byte counts; set and cleared with setThreadLocal and
     * removeThreadLocal.
     */
    static ThreadLocal<MICallInterface> threadLocal = new ThreadLocal<>();
    /**
     * Per-thread request that receives counts tagged with the endpoint and with whether a thread
     * call was also credited.
     */
    static ThreadLocal<MICallInterface> reqThreadLocal = new ThreadLocal<>();
    /**
     * Integer keys used by asMap and getObject, one per field.
     */
    final static int RX = 1;
    final static int TX = 2;
    final static int DESTINATION = 3;
    final static int TIME = 4;
    final static int PORT = 5;

    /**
     * Set at construction, so for a live entry it is the time the endpoint was first seen since
     * the last getMap.
     */
    private Long time = System.currentTimeMillis();
    /**
     * Atomic so streams on different threads can add to the same endpoint without locking.
     */
    private AtomicLong rx = new AtomicLong(0);
    private AtomicLong tx = new AtomicLong(0);
    private String destination;
    private Integer port;

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public AtomicLong getRx() {
        return rx;
    }

    public void setRx(AtomicLong rx) {
        this.rx = rx;
    }

    public AtomicLong getTx() {
        return tx;
    }

    public void setTx(AtomicLong tx) {
        this.tx = tx;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public MIIOAnalytics(IPPort ipPort) {
        this.destination = ipPort.getIP();
        this.port = ipPort.getPort();
    }

    /**
     * Must run before sockets are opened for their traffic to be counted; Socket allows the
     * factory to be set only once per JVM, and a second call throws.
     */
    public static void initialize() throws IOException {
        Socket.setSocketImplFactory(new MISocketImplFactory());
    }

    /**
     * Returns the accumulated map and starts a fresh one; e.g. 100 bytes read before the call
     * appear in the returned map, and bytes read after it go to the new map.
     */
    public static Map getMap() throws Exception {
        copyHolder = analyticsHolder;
        analyticsHolder = new ConcurrentHashMap<IPPort, MIIOAnalytics>();
        return copyHolder;
    }

    public static void setThreadLocal(MICallInterface call) {
        threadLocal.set(call);
    }

    public static void removeThreadLocal() {
        // Sets the value to null rather than calling remove, so the per-thread slot stays with a
        // null value and later addRX and addTX calls skip the call.
        threadLocal.set(null);
    }

    public static void setReqThreadLocal(MICallInterface request) {
        reqThreadLocal.set(request);
    }

    public static void removeReqThreadLocal() {
        reqThreadLocal.set(null);
    }

    public static void addRX(InetAddress address, int port,
            int bytesRead) {
        addRX(address, port, (long) bytesRead);
    }

    public static void addTX(InetAddress destination, int port,
            int bytesWritten) {
        addTX(destination, port, (long) bytesWritten);
    }

    public static void addRX(InetAddress dest, int port, long bytesRead) {
        // Key by the numeric address text from getHostAddress plus port, so one host's counts do
        // not split across names.
        IPPort ipPort = new IPPort(dest.getHostAddress(), port);
        MIIOAnalytics analytics = analyticsHolder.get(ipPort);
        // On a miss, putIfAbsent settles concurrent creators: if another thread stored an entry
        // first, that entry is used and this object is dropped, so all counts for an endpoint land
        // in one entry.
        if (analytics == null) {
            MIIOAnalytics analyticsObject = new MIIOAnalytics(ipPort);
            analytics = analyticsHolder.putIfAbsent(ipPort, analyticsObject);
            analytics = (analytics == null) ? analyticsObject : analytics;
        }
        analytics.rx.addAndGet(bytesRead);
        // The thread call gets the bare count; the request gets the endpoint plus a flag that is
        // true when a thread call was also credited.
        MICallInterface call = threadLocal.get();
        if(call!=null){
            call.addRx(bytesRead);
        }
        MICallInterface req = reqThreadLocal.get();
        if(req!=null){
            req.addRx(ipPort,bytesRead,call != null);
        }
    }

    public static void addTX(InetAddress dest, int port, long bytesWritten) {
        IPPort ipPort = new IPPort(dest.getHostAddress(), port);
        MIIOAnalytics analytics = analyticsHolder.get(ipPort);
        if (analytics == null) {
            MIIOAnalytics analyticsObject = new MIIOAnalytics(ipPort);
            analytics = analyticsHolder.putIfAbsent(ipPort, analyticsObject);
            analytics = (analytics == null) ? analyticsObject : analytics;
        }
        // Same lookup-or-create as addRX, but on the sent counter.
        analytics.tx.addAndGet(bytesWritten);
        MICallInterface call = threadLocal.get();
        if(call!=null){
            call.addTx(bytesWritten);
        }
        MICallInterface req = reqThreadLocal.get();
        if(req!=null){
            req.addTx(ipPort,bytesWritten,call != null);
        }
    }

    /**
     * putIfAbsent keeps the first entry, so reconnecting to the same address and port leaves the
     * original time in place.
     */
    public static void addSocket(InetAddress address, int port) {
        IPPort addr = new IPPort(address.getHostAddress(), port);
        MIIOAnalytics analyticsObject = new MIIOAnalytics(addr);
        socketsConnected.putIfAbsent(addr, analyticsObject);
    }

    public static Map getSocketMap() {
        // Same swap as getMap; this local copyHolder shadows the static field, which this method
        // leaves unchanged.
        ConcurrentHashMap<IPPort, MIIOAnalytics> copyHolder = socketsConnected;
        socketsConnected = new ConcurrentHashMap<IPPort, MIIOAnalytics>();
        return copyHolder;
    }

    /**
     * Counters are read as plain longs, so the returned map is a snapshot that later traffic does
     * not change.
     */
    public static Map<Integer, Object> asMap(MIIOAnalytics analytics) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(RX, analytics.rx.longValue());
        map.put(TIME, analytics.time);
        map.put(TX, analytics.tx.longValue());
        map.put(DESTINATION, analytics.destination);
        map.put(PORT, analytics.port);
        return map;
    }

    /**
     * Inverse of asMap: a missing destination becomes an empty string, a missing port 0, missing
     * counters 0 and a missing time 0. Counters are parsed from toString, so any numeric type or
     * digit string works, while time must already be a Long for the cast.
     */
    public static MIIOAnalytics getObject(Map<Integer, Object> map) {
        String destination = (map.get(DESTINATION) == null) ? ""
                : (String) map.get(DESTINATION);
        int port = (map.get(PORT) == null) ? 0
                : ((Number) map.get(PORT)).intValue();
        MIIOAnalytics analytics = new MIIOAnalytics(new IPPort(destination,port));
        analytics.rx = (map.get(RX) == null) ? new AtomicLong(0)
                : new AtomicLong(Long.valueOf(map.get(RX).toString()));
        analytics.tx = (map.get(TX) == null) ? new AtomicLong(0)
                : new AtomicLong(Long.valueOf(map.get(TX).toString()));
        analytics.time = (map.get(TIME) == null) ? 0L
                : (Long) map.get(TIME);
        return analytics;
    }

    public static Boolean isRequiredIp(InetAddress addr) {
        String ip = addr.getHostAddress();
        byte[] byteAddress = addr.getAddress();
        boolean isIpv6 = (ip.indexOf(":") != -1);
        if (isIpv6) {
            return false;
        } else if ((byteAddress[0] & 0xFF) != 172
                && (byteAddress[0] & 0xFF) != 10
                && (byteAddress[0] & 0xFF) != 127
                && (byteAddress[0] & 0xFF) != 192) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Map key pairing address text with a port.
     */
    public static class IPPort {

        private String ip;
        private int port;

        public IPPort(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public String getIP() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        /**
         * Combines both fields with multiplier 31: for an ip hash h and port 80 the result is 31 *
         * (31 + h) + 80.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ip == null) ? 0 : ip.hashCode());
            result = prime * result + port;
            return result;
        }

        /**
         * Equal when the address text and port both match, consistent with hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            IPPort other = (IPPort) obj;
            if (ip == null && other.ip != null) {
                return false;
            }
            if (!ip.equals(other.ip)) {
                return false;
            }
            if (port != other.port) {
                return false;
            }
            return true;
        }
    }
}
