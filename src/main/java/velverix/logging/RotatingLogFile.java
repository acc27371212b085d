/*
 * Writes timestamped lines to one file. Before a write, if the file already exceeds the size
 * limit, it is rotated, so at most the current file and one ".1" backup exist. write is
 * synchronized, so the size check, rename and append of one call never interleave with another
 * call's.
 */
package velverix.logging;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to dirPath/fileName. Once the file is past the maximum size it is renamed with
 * a ".1" suffix (replacing an older one) and a new file is started.
 */
public class RotatingLogFile implements LogOutput {

    private final String dirPath;
    private final String fileName;
    private boolean useInternalStorage = false;
    private long maxFileSize = 1024L * 1024;

    public RotatingLogFile(String dirPath, String fileName) {
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public void setUseInternalStorage(boolean useInternalStorage) {
        this.useInternalStorage = useInternalStorage;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    @Override
    public synchronized void write(int level, String tag, String message) {
        // Unless internal storage was chosen, nothing is written while external storage isn't
        // reported mounted.
        if (!useInternalStorage && !StorageHelper.isExternalStorageWritable()) {
            return;
        }
        try {
            File dir = new File(dirPath);
            dir.mkdirs();
            File file = new File(dir, fileName);
            // The size is checked before appending, so a file can grow past the limit by one line,
            // and a missing file has length 0. With a limit of 10, a first 40-byte line is written
            // whole and the next call rotates the file.
            if (file.length() > maxFileSize) {
                File old = new File(dir, fileName + ".1");
                old.delete();
                file.renameTo(old);
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The file is opened in append mode on each call and closed in finally.
            FileWriter out = new FileWriter(file, true);
            try {
                out.write(time + " " + level + " " + tag + ": " + message + "\n");
            } finally {
                out.close();
            }
        } catch (Exception e) {
        }
    }
}
