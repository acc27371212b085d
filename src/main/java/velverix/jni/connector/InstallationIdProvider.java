package velverix.jni.connector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.UUID;

class InstallationIdProvider {
    private static String cachedId = null;

    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            String storedId = loadStoredInstallationId(context);
            if (storedId != null) {
                cachedId = storedId;
            } else {
                File installationFile = new File(context.getFilesDir(), "AF_INSTALLATION");
                try {
                    if (!installationFile.exists()) {
                        cachedId = generateInstallationId(context);
                    } else {
                        cachedId = readInstallationFile(installationFile);
                        installationFile.delete();
                    }
                    storeInstallationId(context, cachedId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return cachedId;
    }

    private static String readInstallationFile(File installation) {
        RandomAccessFile f = null;
        byte[] bytes = null;
        try {
            f = new RandomAccessFile(installation, "r");
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
        } catch (IOException e) {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) { /* ignore */}
            }
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {/* ignore */}
            }
        }
        return new String(bytes == null ? new byte[]{} : bytes);
    }

    @SuppressLint("CommitPrefEdits")
    private static void storeInstallationId(Context ctx, String id) {
        SharedPreferences prefs = ctx.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AF_INSTALLATION", id);
        if (Build.VERSION.SDK_INT >= 9)
            editor.apply();
        else editor.commit();
    }

    private static String generateInstallationId(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String id;
        if (Build.VERSION.SDK_INT >= 9)
            id = pkgInfo.firstInstallTime + "-" + Math.abs(new Random().nextLong());
        else
            id = UUID.randomUUID().toString();
        return id;
    }

    private static String loadStoredInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        return prefs.getString("AF_INSTALLATION", null);
    }
}
