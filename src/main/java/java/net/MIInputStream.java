/*
 * Wraps a socket's input stream and passes reads through to it. For addresses accepted by
 * isRequiredIp, it credits the bytes read to that address and port in MIIOAnalytics; the check
 * runs once, at construction.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;

public class MIInputStream extends SocketInputStream {
    private InetAddress address;
    private InputStream in;
    private int port;
    private Boolean isReqIp;

    MIInputStream(InetAddress address, int port, InputStream in,
            SocksSocketImpl impl) throws IOException {
        // Reads go to the wrapped in stream, not to the superclass.
        super(impl);
        this.address = address;
        this.port = port;
        this.in = in;
        isReqIp = MIIOAnalytics.isRequiredIp(address);
    }

    @Override
    public int read(byte[] b, int off, int length) throws IOException {
        int bytesRead = in.read(b, off, length);
        if (isReqIp) {
            // End of stream returns -1, which is recorded as 0 so the counter never goes down.
            MIIOAnalytics.addRX(address, port, (bytesRead > 0) ? bytesRead : 0);
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        int bytesRead = in.read();
        if (isReqIp) {
            // read() returns the byte value, so a successful read counts as one byte
            MIIOAnalytics.addRX(address, port, (bytesRead >= 0) ? 1 : 0);
        }
        return bytesRead;
    }

    public int read(byte b[]) throws IOException {
        // Routes through the counted three-argument read.
        return read(b, 0, b.length);
    }
}
