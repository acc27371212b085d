package velverix.jni.connector;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SharedLibraryLoader {
    private static String libDirName = "lib";
    private static String libFileName;
    private static String loadedLibName;
    private static Context appContext;

    /**
     * Search for lib file given the module name in data directory
     *
     * @param fileName
     * @return full path of the lib file, or null if not found
     */
    private static String findLibInDataDir(String fileName) {
        try {
            String apkDataDir = appContext.getApplicationInfo().dataDir;
            File dataDir = new File(apkDataDir);

            String children[] = dataDir.list();
            for (int i = 0; i < children.length; i++) {
                String searchPath = findLibInDir(apkDataDir + "/" + children[i], fileName);
                if (searchPath != null) {
                    return searchPath;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Search for lib file given the dir name
     *
     * @param dir
     * @param fileName
     * @return full path of the lib file, or null if not found
     */
    private static String findLibInDir(String dir, String fileName) {
        try {
            File dirFile = new File(dir);
            if (dirFile.isDirectory()) {
                String children[] = dirFile.list();
                for (int i = 0; i < children.length; i++) {
                    String searchPath = findLibInDir(dir + "/" + children[i], fileName);
                    if (searchPath != null) {
                        return searchPath;
                    }
                }
            } else {
                if (dir.contains(fileName)) {
                    return dir;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Extract Lib file from apk and write to data dir
     *
     * @param fileName name of libfile
     * @return fully absolute path to libfile
     */
    private static String extractLibFromApk(String fileName) {
        try {

            String apkFilePath = appContext.getPackageResourcePath();
            ZipFile zf = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                zf = new ZipFile(apkFilePath);

                Enumeration<?> e = zf.entries();
                ZipEntry ze = null;

                while (e.hasMoreElements()) {
                    ze = (ZipEntry) e.nextElement();
                    if (ze.getName().contains(fileName)) {
                        break;
                    } else {
                        ze = null;
                    }
                }

                if (ze != null) {
                    is = zf.getInputStream(ze);

                    File libInDataDir = appContext.getApplicationContext().getDir(libDirName, Context.MODE_PRIVATE);
                    if (libInDataDir != null) {
                        /*
                         * Cleaning up directory leaving only currently needed
                         * library files
                         */
                        removeDirectory(libInDataDir);
                    }

                    String finalLocation = appContext.getApplicationContext().getDir(libDirName, Context.MODE_PRIVATE).getAbsolutePath() + "/" + fileName;

                    File finalFile = new File(finalLocation);
                    os = new BufferedOutputStream(new FileOutputStream(finalFile));

                    byte[] buffer = new byte[256];
                    int readCount = 0;

                    while ((readCount = is.read(buffer)) != -1) {
                        os.write(buffer, 0, readCount);
                    }

                    os.close();
                    is.close();

                    return finalLocation;
                }

            } catch (IOException e) {
            } finally {
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                    if (zf != null) zf.close();
                } catch (IOException e) {
                }
            }

        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Delete directory
     *
     * @param dir
     * @return always true
     */
    public static boolean removeDirectory(File dir) {
        try {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        removeDirectory(file);
                    }
                }
                dir.delete();
            } else {
                dir.delete();
            }
        } catch (Exception e) {

        }
        return true;
    }

    public static boolean loadLibrary(String moduleName, Context context) {
        boolean loaded = true;

        appContext = context;
        loadedLibName = moduleName;
        libFileName = moduleName + ".so";

        try {
            System.loadLibrary(loadedLibName);
        } catch (UnsatisfiedLinkError e) {
            //Load from the data dir or the APK, if possible
            try {
                String libRealLocation = findLibInDataDir(libFileName);
                if (libRealLocation == null) {
                    libRealLocation = extractLibFromApk(libFileName);
                    if (libRealLocation != null) {
                        try {
                            System.load(libRealLocation);
                        } catch (UnsatisfiedLinkError e2) {
                            loaded = false;
                        } catch (Exception e2) {
                        }
                    } else {
                        //Library doesn't exist in APK Either
                        loaded = false;
                    }

                } else {
                    try {
                        System.load(libRealLocation);
                    } catch (UnsatisfiedLinkError e2) {
                        loaded = false;
                    } catch (Exception e2) {
                        loaded = false;
                    }
                }
            } catch (Exception e2) {
                loaded = false;
            }
        }
        return loaded;
    }
}
