/*
 * Reports whether external storage is mounted; RotatingLogFile checks this before it writes.
 */
package velverix.logging;

import android.os.Environment;

public class StorageHelper {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
