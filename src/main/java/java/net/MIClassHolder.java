/*
 * Holds one process-wide call manager in a static field, replaced by each setCallManager call.
 */
package java.net;

public class MIClassHolder {
    public static MICallManager cm = null;

    public static void setCallManager(MICallManager callManager) {
        cm = callManager;
    }

    static MICallManager getCallManager() {
        return cm;
    }
}
