package velverix.jni.connector;

public class SecurityHandler {
    public native int getVersion();

    public native String encrypt(String fileName);

    public native String decrypt(String data);
}
