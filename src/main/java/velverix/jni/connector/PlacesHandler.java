package velverix.jni.connector;

import android.content.Context;
import android.net.wifi.ScanResult;

public class PlacesHandler {

    private Context context = null;
    private String dbPath = "";

    public PlacesHandler(Context context) {
        this.context = context;
        try {
            if(useSameDb()) {
                dbPath = "/data/data/" + this.context.getPackageName() + "/databases/userdata.db";
            }else {
                dbPath = "/data/data/" + this.context.getPackageName() + "/databases/places.db";
            }
        } catch (UnsatisfiedLinkError e) {
            dbPath = "/data/data/" + this.context.getPackageName() + "/databases/userdata.db";
        } catch (Exception e) {
            dbPath = "/data/data/" + this.context.getPackageName() + "/databases/userdata.db";
        }
    }

    public static native boolean isProcessGpsData();

    public static native boolean isProcessWifiData();

    public static native boolean isProcessNetworkData();

    public static native boolean isProcessWifiNative();

    public static native boolean useSameDb();

    public static native String processGpsData();

    public static native String processNetworkData();

    public static native String processWifiData(String dbPath, ScanResult[] scanResultList);

    public static native int getVersion();

    public String processWifiData(ScanResult[] scanResultList) {
        String result = "";
        try {
            result = processWifiData(dbPath,scanResultList);
        } catch (Exception e) {

        }
        return result;
    }
}
