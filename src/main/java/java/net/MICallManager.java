/*
 * Creates and starts a call for a DNS lookup by host name or raw address, and completes calls.
 */
package java.net;

public interface MICallManager {
    public MICallInterface createAndStartDNSCall(String hostName) throws Exception;

    public MICallInterface createAndStartDNSCall(byte[] address) throws Exception;

    public void completeCall() throws Exception;

    public void completeCall(Exception e) throws Exception;
}
