/*
 * Takes the server's JSON array of device profiles, picks the entry whose "did" matches this
 * device, and rewrites local state from it. processProfiles first stamps the download time in
 * preferences and then parses the array. For the matched entry it replaces the stored rows of the
 * profile, gender, wifi, interest, location and geo tables, and saves interval and referral
 * settings to preferences. isDownloadDue reads that stamp back to throttle downloads to one per
 * three hours. startThirdPartyAttribution relies on the flag and channel JSON that processProfiles
 * leaves behind, so it must run on the same instance after a profile was matched.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextSdk;
import velverix.common.model.types.VotingTypes;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.PreferenceStore;
import velverix.identity.AttributionListener;
import velverix.identity.AttributionManager;
import velverix.jni.connector.AttributionHandler;
import velverix.jni.connector.ConnectorManager;

public class SyncResponseHandler {


    /**
     * Set only by processProfiles on this instance and read by startThirdPartyAttribution, so
     * startThirdPartyAttribution on a fresh instance does nothing.
     */
    private boolean hasThirdPartyAttribution = false;

    /**
     * Every database and preference call in this class goes through the context kept here.
     */
    public SyncResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * saves Interests to database and starts the interest voting
     *
     * @param interest   json array of interestList
     * @param maxVisible no meaning
     * @param time       last update time of the profile in milliseconds
     */
    private void saveInterests(String interest, float maxVisible,
                               long time) {

        // The outer try only guards getting the database and dispatching the event; the clear and
        // the insert each swallow their own failures, so voting is started even when nothing was
        // stored.
        try {

            AnalyticsDatabase database = AnalyticsDatabase.getInstance(context);

            try {
                // Clearing every existing row first keeps at most one interest row, the one from
                // the latest profile.
                List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.EInterestFrequentTbl, 0, "");
                if (s != null) {
                    for (CampaignRecord rec : s) {
                        database.deleteRecord(rec);
                    }
                }
            } catch (Exception e2) {
            }

            try {
                // A null or empty string leaves the table empty after the clear above.
                if (interest != null && interest.length() > 0) {
                    CampaignRecord record = new CampaignRecord();
                    record.setTableName(AnalyticsDatabase.TableType.EInterestFrequentTbl.toString());
                    // The created time is in seconds while setTime receives the profile time in
                    // milliseconds.
                    record.setCreatedTime(System.currentTimeMillis() / 1000l);
                    record.setValue(interest);
                    record.setTime(time);
                    database.insertRecord(record);

                }
            } catch (Exception e1) {

            }

            String interestType = VotingTypes.VoteType.INTEREST.toString();
            // The voting start is dispatched whatever happened to the insert above.
            Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", interestType);

        } catch (Exception e) {
        }


    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * context set in the constructor.
     */
    private Context context = null;

    /**
     * Runs the attribution start in the background with the given dev key and publishes whatever
     * attribution data its listener reports.
     */
    private void runAppsFlyerAttribution(final String appsFlyerDevKey) {

        AsyncTask<Object, Void, Void> attributionTask = new AsyncTask<Object, Void, Void>() {

            protected Void doInBackground(Object... inf) {

                // Logging and tracking are switched on before startTracking so the tracking
                // session starts with both active.
                AttributionManager.getInstance().setLoggingEnabled(true);
                AttributionManager.getInstance().setTrackingEnabled(true);

                AttributionManager.getInstance().startTracking(ContextApplication.appApplication, appsFlyerDevKey);
                AttributionManager.getInstance().registerConversionListener(ContextApplication.appApplication, new AttributionListener() {
                    @Override
                    public void onInstallAttribution(String installAttr) {
                        // All three callbacks write the same custom variable, so whichever fires
                        // last wins.
                        ContextSdk.setCustomVariable("Attribution_sdk_appsflyer", installAttr, context);
                    }

                    @Override
                    public void onConversionDataLoaded(Map<String, String> conversionData) {
                        // The map is stored in its toString form, for example "{a=1, b=2}".
                        ContextSdk.setCustomVariable("Attribution_sdk_appsflyer", conversionData.toString(), context);
                    }

                    @Override
                    public void onAttributionDataLoaded(Map<String, String> conversionData) {
                        ContextSdk.setCustomVariable("Attribution_sdk_appsflyer", conversionData.toString(), context);
                    }
                });

                return null;

            }
        };

        // executeOnExecutor only exists from API level 11; the thread pool keeps this task from
        // queuing behind other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            attributionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            attributionTask.execute();
        }
    }

    /**
     * saves Locations to database
     *
     * @param rssidata   json array of locationlist
     * @param maxVisible no meaning
     * @param time       last update time of the profile in milliseconds
     */
    private void saveLocations(String rssidata, float maxVisible, long time) {

        // The table is cleared before parsing, so input that fails to parse leaves it empty rather
        // than holding the old rows.
        AnalyticsDatabase database;
        try {
            database = AnalyticsDatabase.getInstance(context);

            try {
                List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.ELocationFrequentTbl, 0, "");
                if (s != null) {
                    for (CampaignRecord rec : s) {
                        database.deleteRecord(rec);
                    }
                }
            } catch (Exception e2) {
            }

        } catch (Exception e) {
            // Without a database nothing is changed at all.
            return;
        }


        try {
            // Each array element becomes its own row; an array of three objects gives three rows
            // that share the same time.
            JSONArray rssiArray = new JSONArray(rssidata);


            if (rssiArray == null) {
                return;
            }
            for (int i = 0; i < rssiArray.length(); i++) {

                // getJSONObject throws for an element that is not an object, and the catch here
                // skips just that element.
                try {
                    JSONObject entry = rssiArray.getJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    CampaignRecord record = new CampaignRecord();
                    record.setTableName(AnalyticsDatabase.TableType.ELocationFrequentTbl.toString());
                    record.setCreatedTime(System.currentTimeMillis() / 1000l);

                    record.setValue(entry.toString());

                    record.setTime(time);
                    database.insertRecord(record);
                } catch (Exception exp) {
                }
            }

        } catch (Exception e) {

        }


    }

    /**
     * saves Geo to database
     *
     * @param geoData   json object of geo data
     * @param maxVisible no meaning
     * @param time       last update time of the profile in milliseconds
     */
    private void saveGeo(String geoData, float maxVisible, long time) {

        AnalyticsDatabase database;
        try {
            database = AnalyticsDatabase.getInstance(context);


            try {
                List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.EGeoFrequentTbl, 0, "");
                if (s != null) {
                    for (CampaignRecord rec : s) {
                        database.deleteRecord(rec);
                    }
                }
            } catch (Exception e2) {
            }

        } catch (Exception e) {
            return;
        }

        // Unlike wifi and locations, the whole geo object is kept as a single row.
        try {

            CampaignRecord record = new CampaignRecord();
            record.setTableName(AnalyticsDatabase.TableType.EGeoFrequentTbl.toString());
            record.setCreatedTime(System.currentTimeMillis() / 1000l);
            record.setValue(geoData);
            record.setTime(time);
            database.insertRecord(record);

        } catch (Exception e) {

        }

    }

    /**
     * saves WiFi to database
     *
     * @param rssidata   json array of wifi data
     * @param maxVisible no meaning
     * @param time       last update time of the profile in milliseconds
     */

    private void saveWifi(String rssidata, float maxVisible, long time) {

        AnalyticsDatabase database;
        try {
            // Same pattern as saveLocations: clear the table, then insert one row per array
            // element.
            database = AnalyticsDatabase.getInstance(context);


            try {
                List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.EWifiFrequentTbl, 0, "");
                if (s != null && s.size() > 0) {
                    for (CampaignRecord rec : s) {
                        database.deleteRecord(rec);
                    }
                }
            } catch (Exception e2) {
            }

        } catch (Exception e) {
            return;
        }

        try {


            // A null string throws here and the outer catch swallows it, leaving the table
            // cleared.
            JSONArray rssiArray = new JSONArray(rssidata.trim());

            // An empty array returns after the clear, so an empty list in the profile empties the
            // table.
            if (rssiArray == null || rssiArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < rssiArray.length(); i++) {

                try {
                    JSONObject entry = rssiArray.getJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    CampaignRecord record = new CampaignRecord();
                    record.setTableName(AnalyticsDatabase.TableType.EWifiFrequentTbl.toString());
                    record.setCreatedTime(System.currentTimeMillis() / 1000l);

                    record.setTime(time);
                    record.setValue(entry.toString());
                    database.insertRecord(record);
                } catch (Exception exp) {
                }
            }
        } catch (Exception
                e) {

        }


    }

    /**
     * processes json array of profiles and stores the one of this device
     *
     * @param jsonResponse json array of profile data
     */

    public void processProfiles(String jsonResponse) {

        JSONArray resArray = null;
        JSONObject profile = null;
        long archivetime = 0;
        long profileTime = 0;
        boolean deviceFound = false;
        AnalyticsDatabase databaseTemp = null;
        try {
            // Written before parsing, so even a malformed or unmatched response restarts the
            // three-hour wait checked by isDownloadDue().
            PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis(), context);
        } catch (Exception e) {
            return;
        }

        try {

            // Input that is not a JSON array throws and returns before any table is touched,
            // though the download time is already stored.
            resArray = new JSONArray(jsonResponse);

            if (resArray == null) {
                return;
            }

            databaseTemp = AnalyticsDatabase.getInstance(context);

            String deviceId = Api.getDeviceId(context);

            if (resArray == null || resArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < resArray.length(); i++) {

                try {
                    profile = resArray.getJSONObject(i);

                    String resdevid = profile.optString("did", "");

                    // Entries with no "did" default to "" and are skipped; the comparison ignores
                    // case.
                    if (resdevid != null && resdevid.length() > 0 && resdevid.equalsIgnoreCase(deviceId)) {
                        try {
                            // The 'Z' in the pattern is a literal character, so the UTC zone has
                            // to be set explicitly for the parsed value to be read as UTC.
                            String tme = profile.getJSONObject("lastupdated").getString("date");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                            profileTime = sdf.parse(tme).getTime();
                        } catch (Exception e) {
                            // A missing or malformed date still counts as a match, with the
                            // profile time set to 0.
                            profileTime = 0;
                        }
                        // Rows written from this profile share this created time, in seconds.
                        archivetime = System.currentTimeMillis() / 1000l;
                        deviceFound = true;
                        // The attribution channels stored are this device's own.
                        JSONObject attributionObj = profile.optJSONObject("attribution");
                        // A missing or empty attribution object leaves the flag false and any
                        // previously stored channels untouched.
                        if (attributionObj != null && attributionObj.length() > 0) {
                            try {
                                String channels = attributionObj.toString();
                                if (channels != null && channels.length() > 0) {
                                    hasThirdPartyAttribution = true;
                                    PreferenceStore.putString("profile3rdAttrChannels", channels, context);
                                }
                            } catch (Exception e) {

                            }
                        }
                        // Breaking keeps profile pointing at the matched entry, which every
                        // later block reads.
                        break;
                    }
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            return;
        }

        // With no matching profile nothing below runs, so every stored table keeps its previous
        // rows.
        if (!deviceFound) {
            return;
        }

        try {
            AnalyticsDatabase database = AnalyticsDatabase.getInstance(context);

            // Clearing first leaves exactly one profile row, holding the full matched profile
            // JSON.
            List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.EUserProfileTbl, 0, "");
            if (s != null && s.size() > 0) {
                for (CampaignRecord rec : s) {
                    database.deleteRecord(rec);
                }
            }

            CampaignRecord record = new CampaignRecord();
            record.setTableName(AnalyticsDatabase.TableType.EUserProfileTbl.toString());
            record.setCreatedTime(archivetime);
            record.setTime(profileTime);
            record.setValue(profile.toString());
            databaseTemp.insertRecord(record);
        } catch (Exception e) {
        }

        try {
            AnalyticsDatabase database = AnalyticsDatabase.getInstance(context);

            // The gender rows are cleared before the key is read, so a profile without "gender"
            // throws afterwards and leaves the table empty.
            List<CampaignRecord> s = database.getRecords(AnalyticsDatabase.TableType.EGenderFrequentTbl, 0, "");
            if (s != null && s.size() > 0) {
                for (CampaignRecord rec : s) {
                    database.deleteRecord(rec);
                }
            }

            String gender = profile.getString("gender");

            if (gender != null) {
                CampaignRecord record = new CampaignRecord();
                record.setTableName(AnalyticsDatabase.TableType.EGenderFrequentTbl.toString());
                record.setCreatedTime(archivetime);
                record.setTime(profileTime);
                record.setValue(gender);
                databaseTemp.insertRecord(record);
            }
        } catch (Exception e1) {
        }

        try {
            // getJSONArray throws when the key is missing, so the wifi table keeps its old rows;
            // it is cleared only when the key is present.
            JSONArray locArray = profile.getJSONArray("wifihulls");
            if (locArray != null) {
                saveWifi(locArray.toString(), 1.0f, profileTime);
            }
        } catch (Exception e) {
        }

        try {
            // An empty interest array skips saveInterests, so the previous interests stay and no
            // voting is started.
            JSONArray interests = profile.getJSONArray("Interests");
            if (interests != null && interests.length() > 0) {
                saveInterests(interests.toString(), 1.0f, profileTime);
            }
        } catch (Exception e1) {
        }


        try {

            // The key here is "locationhull", singular, unlike "wifihulls".
            JSONArray locationdata = profile.getJSONArray("locationhull");
            if (locationdata != null) {
                saveLocations(locationdata.toString(), 1.0f, profileTime);
            }

        } catch (Exception e) {
        }

        try {
            JSONObject geo = profile.getJSONObject("geo");
            if (geo != null) {
                saveGeo(geo.toString(), 1.0f, profileTime);
            }

        } catch (Exception e) {
        }

        try {
            // The value is in minutes and is stored in milliseconds: 30 becomes 30 * 60 * 1000 =
            // 1800000. Zero or negative values keep the earlier setting.
            int val = profile.getInt("pushInterval");
            if (val > 0) {
                PreferenceStore.putLong("pushGlobalDiffTime", val * 60 * 1000, context);
            }
        } catch (Exception ex) {
        }

        try {
            // The value is in seconds and is stored in milliseconds: 5 becomes 5000.
            int val = profile.getInt("delaySInterval");
            if (val > 0) {
                PreferenceStore.putLong("delaySessionInterval", val * 1000, context);
            }
        } catch (Exception ex) {
        }

        try {
            // An empty or missing refname keeps the previously stored value.
            String refName = profile.getString("refname");
            if (refName != null && refName.length() > 0) {
                PreferenceStore.putString("profileAttributionInfo", refName, context);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * @return true when no download happened yet or the last one is at least three hours old
     */
    public boolean isDownloadDue() {
        // A zero or missing stamp counts as no download yet, which makes a download due.
        long last = PreferenceStore.getLong("appLastDataDownloadTime", context);

        long current = System.currentTimeMillis();
        // 1000 only marks the due state here; -1 marks not due.
        long downloadReqTime = 1000;

        // 10800000 ms is three hours. A download two hours ago gives a difference of 7200000,
        // which is below the limit, so no download is due. A clock set back before the stamp gives
        // a negative difference and also blocks downloads.
        if (last > 0 && (current - last) < 10800000L) {
            downloadReqTime = -1;
        }

        if (downloadReqTime != -1) {
            return true;
        }
        return false;
    }

    public void requestDownload() {
        // Fetching is delegated to DataSyncReceiver with this instance's context.
        DataSyncReceiver.doCombineGetRequest(this.context);
    }

    public void c() {

    }

    public void startThirdPartyAttribution() {

        // Every failure in this method is swallowed, so callers never see an exception.
        try {
            if (hasThirdPartyAttribution) {
                // A referrer that is non-empty, is not "self", lacks "not set" and contains "utm"
                // makes the method do nothing at all.
                String str=ContextSdk.getReferrer(context);
                if(str != null && str.length() > 0
                        && !str.equalsIgnoreCase("self") &&
                        !str.contains("not set") && str.contains("utm")) {
                } else {
                    final ConnectorManager connectorInstance = ConnectorManager.getInstance(context);

                    // When the attribution library can be set up, its handler takes over and the
                    // stored channels are not read here.
                    if (connectorInstance.setupAttributionLib()) {
                        final AttributionHandler attributionHandler = new AttributionHandler(context);
                        attributionHandler.start3rdPartyAttributionProcess();
                    } else {
                        try {

                            // The stored value is the attribution object saved by processProfiles,
                            // mapping channel names to keys.
                            String rawChannels = PreferenceStore.getString("profile3rdAttrChannels", context);
                            JSONObject obj = new JSONObject(rawChannels);
                            if (obj != null && obj.length() > 0) {
                                Iterator<String> i = obj.keys();
                                if (i != null) {
                                    String channel = "";
                                    String devKey = "";
                                    while (i.hasNext()) {
                                        channel = i.next();
                                        if (channel != null && channel.length() > 0) {
                                            // Each channel has its own boolean stored under
                                            // "AttrState_" plus its name. Only the channel
                                            // compared below, matched without regard to case,
                                            // yields a key, and only while its state is false. For
                                            // example, with {"other":"k1", that channel:"k2"} and
                                            // the state false, devKey becomes "k2".
                                            boolean value = PreferenceStore.getBoolean("AttrState_" + channel, context);
                                            if (!value && channel.equalsIgnoreCase("appsflyer")) {
                                                devKey = obj.getString(channel);
                                            }
                                        }
                                    }
                                    // If no channel qualified, devKey stays empty and no
                                    // attribution task is started.
                                    if (devKey != null && devKey.length() > 0) {
                                        runAppsFlyerAttribution(devKey);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Unlike the other catches in this class, this one prints the stack
                            // trace.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

    }
}
