package java.net;

/**
 * Installed by MIIOAnalytics.initialize, so every new Socket uses MISocketImpl.
 */
public class MISocketImplFactory implements SocketImplFactory {

    /**
     * Creates a new MISocketImpl instance.
     */
    @Override
    public SocketImpl createSocketImpl() {
        return new MISocketImpl();
    }

}
