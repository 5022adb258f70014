/*
 * Wraps a socket's output stream and, for addresses accepted by isRequiredIp, credits written
 * bytes to MIIOAnalytics. Every write form funnels into write(byte[], int, int), which records the
 * count in a finally block.
 */
package java.net;

import java.io.IOException;
import java.io.OutputStream;

public class MIOutputStream extends SocketOutputStream {
    private OutputStream out;
    /**
     * Reused one-byte buffer for write(int), so single-byte writes allocate nothing.
     */
    private byte temp[] = new byte[1];
    private InetAddress address;
    private int port;
    private Boolean isReqIp;

    MIOutputStream(InetAddress address, int port, OutputStream out,
            SocksSocketImpl impl) throws IOException {
        super(impl);
        this.address = address;
        this.out = out;
        this.port = port;
        isReqIp = MIIOAnalytics.isRequiredIp(address);
    }

    public void write(byte[] b, int off, int length) throws IOException {
        // Assumes the full length was written, since write returns nothing. A SocketException
        // resets the count to 0 before being rethrown, while any other IOException still records
        // the full length.
        int bytesWritten = length;
        try {
            out.write(b, off, length);
        } catch(SocketException se) {
            bytesWritten = 0;
            throw se;
        } finally {
            if (isReqIp) {
                MIIOAnalytics.addTX(address, port,
                        (bytesWritten > 0) ? bytesWritten : 0);
            }
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        // Keeps the low 8 bits of b, as the OutputStream contract requires.
        temp[0] = (byte) b;
        this.write(temp, 0, 1);
    }
}
