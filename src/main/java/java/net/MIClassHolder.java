package java.net;

public class MIClassHolder {
    public static MICallManager cm = null;

    public static void setCallManager(MICallManager cr) {
        cm = cr;
    }

    static MICallManager getCallManager() {
        return cm;
    }
}
