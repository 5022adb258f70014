/*
 * Socket implementation that records each endpoint with MIIOAnalytics.addSocket and hands out
 * counting stream wrappers. Each connect override calls the superclass first, so a connect that
 * throws records nothing. The input wrapper is created once and reused, while a new output wrapper
 * is built on every getOutputStream call.
 */
package java.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MISocketImpl extends SocksSocketImpl {

    private MIInputStream inputStream = null;

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        super.connect(address, timeout);
        // Records the address and port of the connected impl rather than the SocketAddress
        // argument.
        MIIOAnalytics.addSocket(this.getInetAddress(), this.getPort());
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        super.connect(address, port);
        MIIOAnalytics.addSocket(address, port);
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        super.connect(host, port);
        // The superclass resolves the host name; getInetAddress supplies the resulting address.
        MIIOAnalytics.addSocket(this.getInetAddress(), port);
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        // Each call wraps whatever stream the superclass returns at that moment.
        return new MIOutputStream(this.getInetAddress(), this.getPort(),
                super.getOutputStream(), this);
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        // Cached so repeated getInputStream calls share one wrapper.
        if (inputStream == null) {
            inputStream = new MIInputStream(this.getInetAddress(),
                    this.getPort(), super.getInputStream(), this);
        }
        return inputStream;
    }
}
