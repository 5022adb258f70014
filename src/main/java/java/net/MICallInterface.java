/*
 * Contract for a tracked call: it is started, credited with bytes received and sent (optionally
 * tagged with an address, port and flag), then completed, with or without an error.
 */
package java.net;

public interface MICallInterface {

    public void addTx(long tx);

    public void addRx(long rx);

    public void addRx(MIIOAnalytics.IPPort ipport,long rx);

    public void addTx(MIIOAnalytics.IPPort ipport,long tx);

    public void addRx(MIIOAnalytics.IPPort ipport,long rx,boolean flag);

    public void addTx(MIIOAnalytics.IPPort ipport,long tx,boolean flag);

    public void start();

    public void complete();

    public void complete(Throwable e);
}
