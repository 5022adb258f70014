package java.net;

import java.io.IOException;

import sun.net.www.protocol.https.Handler;

/***
 * HTTPS handler to be passed when creating a new java.net.URL
 * ex URL ur = new URL(protocol, host, port, file, new MIHttpsHandler())
 */

public class MIHttpsHandler extends Handler {

    public MIHttpsHandler() {

    }

    public MIHttpsHandler(String proxy, int port) {
        super(proxy, port);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        // An explicit proxy argument wins; the proxy given at construction is used only when none
        // is passed.
        if (p == null && proxy != null) {
            p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, proxyPort));
        }
        return super.openConnection(u, p);
    }

}
