package velverix.jni.connector;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.utility.PreferenceStore;

public class ConnectorManager {

    private boolean forceCheck = false;
    private static ConnectorManager instance = null;
    private static Context appContext = null;
    private static ConnectorCallback callback = null;

    private ConnectorManager() {

    }

    public static ConnectorManager getInstance(Context appContext) {
        ConnectorManager.appContext = appContext;
        try {
            if (instance == null) {
                instance = new ConnectorManager();
                instance.checkLibVersions();
            }
        } catch (Exception e) {
        }
        return instance;
    }

    public static ConnectorManager getInstance(Context appContext, ConnectorCallback callback) {
        ConnectorManager.callback = callback;
        return getInstance(appContext);
    }

    public void checkLibVersions() {

        try {
            if (isTimeToExecute()) {
                //Send data sync request
                DataSyncReceiver.doCombineGetRequest(appContext);
            } else {
                loadAllLibraries();
            }

        } catch (Exception e) {
        }
    }

    public void forceLibVersionCheck() {
        forceCheck = true;
        //Send data sync request
        DataSyncReceiver.doCombineGetRequest(appContext);
    }

    private void loadAllLibraries() {
        try {
            setupSSLLib();
        } catch (Exception e) {
        }

        try {
            setupCryptoLib();
        } catch (Exception e) {
        }

        try {
            setupSecurityLib();
        } catch (Exception e) {
        }

        try {
            setupPlacesLib();
        } catch (Exception e) {
        }

        try {
            setupInterestLib();
        } catch (Exception e) {
        }

        try {
            setupAttributionLib();
        } catch (Exception e) {
        }

        try {
            if (callback != null) {
                callback.encryptModuleLoaded();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns whether the SSL, crypto and security libs are all loaded.
     */
    public boolean isSecurityModuleLoaded() {
        boolean retVal = false;
        try {
            boolean sslLibLoaded = setupSSLLib();
            boolean cryptoLibLoaded = setupCryptoLib();
            boolean secLibLoaded = setupSecurityLib();
            if (sslLibLoaded && cryptoLibLoaded && secLibLoaded) {
                retVal = true;
            }
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Determine if it is time to perform lib check update
     */
    public boolean isTimeToExecute() {
        boolean retVal = true;

        if (forceCheck) {
            forceCheck = false;
        } else {
            long lastCheckTime = PreferenceStore.getLong("soLibLastCheckTime", appContext);
            if (lastCheckTime != -1) {
                if ((System.currentTimeMillis() - lastCheckTime) <= 3 * 60 * 60 * 1000L) //3 Hrs
                {
                    retVal = false;
                }
            }
        }

        return retVal;
    }

    public void processSoModules(String result) {
        //Set current time immediately
        PreferenceStore.putLong("soLibLastCheckTime", System.currentTimeMillis(), appContext);
        ArrayList<JSONObject> downloadLibs = new ArrayList<JSONObject>();

        try {
            JSONArray list = new JSONArray(result);

            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);

                String libName = item.getString("name");
                int version = Integer.parseInt(item.getString("version"));
                String versionKey = "";
                //SSL and Crypto libs are skipped when they can already be loaded
                boolean needsUpdate = true;
                if (libName.equalsIgnoreCase("SSL")) {
                    if (setupSSLLib()) {
                        needsUpdate = false;
                    }
                    versionKey = "sslLibSoVersion";
                } else if (libName.equalsIgnoreCase("Crypto")) {
                    if (setupCryptoLib()) {
                        needsUpdate = false;
                    }
                    versionKey = "cryptoLibSoVersion";
                } else if (libName.equalsIgnoreCase("Core")) {
                    versionKey = "coreLibSoVersion";
                } else if (libName.equalsIgnoreCase("Security")) {
                    versionKey = "securityLibSoVersion";
                } else if (libName.equalsIgnoreCase("Socket")) {
                    versionKey = "socketLibSoVersion";
                } else if (libName.equalsIgnoreCase("Places")) {
                    versionKey = "placesLibSoVersion";
                } else if (libName.equalsIgnoreCase("Interest")) {
                    versionKey = "interestLibSoVersion";
                } else if (libName.equalsIgnoreCase("Attribution")) {
                    versionKey = "attributionLibSoVersion";
                }

                int savedLibVersion = PreferenceStore.getInt(versionKey, appContext);
                if (savedLibVersion == -1 || savedLibVersion < version) {
                    if (needsUpdate) {
                        downloadLibs.add(item);
                    }
                }
            }
        } catch (Exception e) {
        }


        try {
            /**
             * Store the new lib file names and versions
             */
            if (downloadLibs != null && downloadLibs.size() > 0) {
                for (JSONObject item : downloadLibs) {
                    String itemName = "";
                    String itemUrl = "";
                    String itemFileName = "";
                    int itemVersion = 0;

                    try {
                        itemName = item.getString("name");
                        itemVersion = Integer.parseInt(item.getString("version"));
                        itemUrl = item.getString("url");
                        itemFileName = item.getString("filename");
                    } catch (Exception e) {
                    }

                    if (itemFileName != null && itemFileName.length() > 0 && itemUrl != null && itemUrl.length() > 0) {
                        String libKey = "";
                        String libVersionKey = "";

                        if (itemName.equalsIgnoreCase("SSL")) {
                            libKey = "sslLibSoName";
                            libVersionKey = "sslLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Crypto")) {
                            libKey = "cryptoLibSoName";
                            libVersionKey = "cryptoLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Core")) {
                            libKey = "coreLibSoName";
                            libVersionKey = "coreLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Security")) {
                            libKey = "securityLibSoName";
                            libVersionKey = "securityLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Socket")) {
                            libKey = "socketLibSoName";
                            libVersionKey = "socketLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Places")) {
                            libKey = "placesLibSoName";
                            libVersionKey = "placesLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Interest")) {
                            libKey = "interestLibSoName";
                            libVersionKey = "interestLibSoVersion";
                        } else if (itemName.equalsIgnoreCase("Attribution")) {
                            libKey = "attributionLibSoName";
                            libVersionKey = "attributionLibSoVersion";
                        }

                        try {
                            String savedLibFile = PreferenceStore.getString(libKey, appContext);
                            if (savedLibFile != null && savedLibFile.length() > 0) {
                                File savedLib = appContext.getFileStreamPath(savedLibFile + ".so");
                                if (savedLib.exists()) {
                                    try {
                                        savedLib.delete();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }


                        PreferenceStore.putString(libKey, itemFileName, appContext);
                        PreferenceStore.putInt(libVersionKey, itemVersion, appContext);

                    }
                }
            }

        } catch (Exception e) {
        }


        try {
            if (result != null && result.length() == 2 && result.equalsIgnoreCase("[]")) {
                //Remove places lib
                String savedLibFile = PreferenceStore.getString("placesLibSoName", appContext);
                if (savedLibFile != null && savedLibFile.length() > 0) {
                    File savedLib = appContext.getFileStreamPath(savedLibFile + ".so");
                    if (savedLib.exists()) {
                        try {
                            savedLib.delete();
                        } catch (Exception e) {
                        }
                    }
                    PreferenceStore.putString("placesLibSoName", "", appContext);
                    PreferenceStore.putInt("placesLibSoVersion", -1, appContext);
                    PreferenceStore.putString("interestLibSoName", "", appContext);
                    PreferenceStore.putInt("interestLibSoVersion", -1, appContext);
                    PreferenceStore.putString("attributionLibSoName", "", appContext);
                    PreferenceStore.putInt("attributionLibSoVersion", -1, appContext);
                }

            }
        } catch (Exception e) {
        }

        //Load the libraries with the updated settings
        loadAllLibraries();

    }

    public boolean setupSSLLib() {
        boolean sslLibLoaded = false;
        try {
            boolean systemLib = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File systemSoFile = new File("/system/lib/libssl.so");

                try {
                    systemLib = systemSoFile.exists();
                } catch (Exception e) {
                }
            }

            boolean systemLibLoaded = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !systemLib) {
                try {
                    System.loadLibrary("ssl");
                    systemLibLoaded = true;
                } catch (UnsatisfiedLinkError | Exception e) {
                }
            }
            boolean savedLoaded = false;

            if (!systemLib && !systemLibLoaded) {
                /**
                 * Will attempt to load extracted lib only
                 * - if system libs is not available
                 * - if system libs couldn't load
                 */
                String savedLibName = PreferenceStore.getString("sslLibSoName", appContext);
                if (savedLibName != null && savedLibName.length() > 0) {
                    savedLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
                }
            }

            if (systemLib || systemLibLoaded || savedLoaded) {
                sslLibLoaded = true;
            }
        } catch (Exception e) {
        }

        return sslLibLoaded;
    }

    public boolean setupCryptoLib() {
        boolean cryptoLibLoaded = false;
        try {
            boolean systemLib = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File systemSoFile = new File("/system/lib/libcrypto.so");

                try {
                    systemLib = systemSoFile.exists();
                } catch (Exception e) {
                }
            }

            boolean systemLibLoaded = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !systemLib) {
                try {
                    System.loadLibrary("crypto");
                    systemLibLoaded = true;
                } catch (UnsatisfiedLinkError | Exception e) {
                }
            }
            boolean savedLoaded = false;

            if (!systemLib && !systemLibLoaded) {
                /**
                 * Will attempt to load extracted lib only
                 * - if system libs is not available
                 * - if system libs couldn't load
                 */
                String savedLibName = PreferenceStore.getString("cryptoLibSoName", appContext);
                if (savedLibName != null && savedLibName.length() > 0) {
                    savedLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
                }
            }

            if (systemLib || systemLibLoaded || savedLoaded) {
                cryptoLibLoaded = true;
            }
        } catch (Exception e) {
        }

        return cryptoLibLoaded;
    }

    private boolean setupSecurityLib() {
        boolean securityLibLoaded = false;
        try {
            String savedLibName = PreferenceStore.getString("securityLibSoName", appContext);
            if (savedLibName != null && savedLibName.length() > 0) {
                securityLibLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
            }
        } catch (Exception e) {
        }

        return securityLibLoaded;
    }

    public boolean setupPlacesLib() {
        boolean placesLibLoaded = false;
        try {
            String savedLibName = PreferenceStore.getString("placesLibSoName", appContext);
            if (savedLibName != null && savedLibName.length() > 0) {
                placesLibLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
            }
        } catch (Exception e) {
        }

        return placesLibLoaded;
    }

    public boolean setupInterestLib() {
        boolean interestLibLoaded = false;
        try {
            String savedLibName = PreferenceStore.getString("interestLibSoName", appContext);
            if (savedLibName != null && savedLibName.length() > 0) {
                interestLibLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
            }
        } catch (Exception e) {
        }

        return interestLibLoaded;
    }

    public boolean setupAttributionLib() {
        boolean attributionLibLoaded = false;
        try {
            String savedLibName = PreferenceStore.getString("attributionLibSoName", appContext);
            if (savedLibName != null && savedLibName.length() > 0) {
                attributionLibLoaded = SharedLibraryLoader.loadLibrary(savedLibName, appContext);
            }
        } catch (Exception e) {
        }

        return attributionLibLoaded;
    }
}
