package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsConfig;
import velverix.analytics.handler.DeviceInfo;
import velverix.common.model.types.ApiConstants.ApiEndpoint;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.AnalyticsDatabase.TableType;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;
import velverix.jni.connector.ConnectorManager;
import velverix.network.http.HttpClient;
import velverix.ruleengine.campaign.RuleSyncTask;

/**
 * Target of UploadScheduler's alarm, and the SDK's two combined server calls: the GET that brings
 * campaigns, profiles and native module versions, and the PUT that uploads tracked events, the push
 * token and device metadata and replays cached api calls.
 */
public class DataSyncReceiver extends BroadcastReceiver {

    private static final String SYNC_URL = "https://api.analytics.example/i/V1/sync?";
    private static final String PUT_URL = "https://api.analytics.example/i/V1/put?";
    /** Each kind of request runs one at a time, so a second one sees what the first stored. */
    private static final Object getLock = new Object();
    private static final Object putLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context appContext = context.getApplicationContext();
            PreferenceStore.putLong("appLastTickedTime", System.currentTimeMillis(), appContext);
            doCombinePutRequest(appContext);
            if (new SyncResponseHandler(appContext).isDownloadDue()) {
                doCombineGetRequest(appContext);
            }
        } catch (Exception e) {
        }
    }

    public static void doCombineGetRequest(Context context) {
        doCombineGetRequest(context, "", "", "");
    }

    public static void doCombineGetRequest(final Context context, final String ruleid, final String ruleAction, final String forced) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String libs = "";
                synchronized (getLock) {
                    try {
                        long lastPull = PreferenceStore.getLong("lastCampaignPullTime", context);
                        if (lastPull == -1) {
                            lastPull = 0;
                        }
                        StringBuilder query = commonParams(context);
                        query.append("&lastpulltime=").append(lastPull);
                        query.append("&ruleid=").append(encode(ruleid));
                        query.append("&ruleaction=").append(encode(ruleAction));
                        query.append("&forced=").append(encode(forced));

                        HttpClient httpClient = new HttpClient(context);
                        String response = httpClient.sendRequest(SYNC_URL, query.toString(), false);
                        Logger.debug("Combined get : " + httpClient.getResponseCode());
                        if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK && response != null && response.length() > 0) {
                            JSONObject obj = new JSONObject(response);
                            RuleSyncTask ruleSync = new RuleSyncTask(null, context);
                            if (obj.has("campaigns")) {
                                ruleSync.saveCampaigns(obj.getJSONArray("campaigns").toString(), ruleid, ruleAction, forced);
                            }
                            if (obj.has("atrisk")) {
                                ruleSync.saveAtRiskCampaigns(obj.getJSONArray("atrisk").toString(), ruleid, ruleAction, forced);
                            }
                            if (obj.has("funnel")) {
                                ruleSync.saveFunnelCampaigns(obj.getJSONArray("funnel").toString(), ruleid, ruleAction, forced);
                            }
                            try {
                                JSONArray profiles = obj.optJSONArray("profiles");
                                SyncResponseHandler handler = new SyncResponseHandler(context);
                                handler.processProfiles(profiles != null ? profiles.toString() : "[]");
                                handler.startThirdPartyAttribution();
                            } catch (Exception e) {
                            }
                            JSONArray libArray = obj.optJSONArray("libs");
                            if (libArray != null) {
                                libs = libArray.toString();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return libs;
            }

            @Override
            protected void onPostExecute(String libs) {
                // The connector hears back when a module list came or its own check is due or forced,
                // so start-up goes on even when the request failed.
                try {
                    ConnectorManager connector = ConnectorManager.getInstance(context);
                    if (connector.isTimeToExecute() || libs.length() > 0) {
                        connector.processSoModules(libs);
                    }
                } catch (Exception e) {
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    public static void doCombinePutRequest(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (putLock) {
                    uploadEvents(context);
                    replayCachedCalls(context);
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    private static void uploadEvents(Context context) {
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<CampaignRecord> records = db.getRecords(TableType.ETrackedEventsTbl, 0, "");
            JSONArray events = new JSONArray();
            if (records != null) {
                for (CampaignRecord rec : records) {
                    try {
                        events.put(new JSONObject(rec.getData()));
                    } catch (Exception e) {
                    }
                }
            }
            StringBuilder body = commonParams(context);
            body.append("&events=").append(encode(events.toString()));
            body.append("&token=").append(encode(PreferenceStore.getString("lastGCMRegisterId", context)));
            body.append("&metadata=").append(encode(DeviceInfo.getMetaData(context).toString()));

            HttpClient httpClient = new HttpClient(context);
            httpClient.sendRequest(PUT_URL, body.toString(), true);
            Logger.debug("Combined put : " + httpClient.getResponseCode() + " , events " + events.length());
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (records != null) {
                    for (CampaignRecord rec : records) {
                        db.delete(rec);
                    }
                }
                AnalyticsConfig.analyticsKeys = new JSONArray();
            }
        } catch (Exception e) {
        }
    }

    /** Sends each cached call again to the endpoint its lastused id names; drops it once answered 200. */
    private static void replayCachedCalls(Context context) {
        try {
            AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
            List<CampaignRecord> cached = db.getRecords(TableType.ECachedApiCallsTbl, 0, "");
            if (cached == null) {
                return;
            }
            for (CampaignRecord rec : cached) {
                try {
                    ApiEndpoint endpoint = null;
                    for (ApiEndpoint e : ApiEndpoint.values()) {
                        if (e.getId() == rec.getLastUsed()) {
                            endpoint = e;
                        }
                    }
                    if (endpoint == null) {
                        continue;
                    }
                    HttpClient httpClient = new HttpClient(context);
                    String response = httpClient.sendRequest(endpoint.getUrl(), rec.getData(), true);
                    Logger.debug("Cached call " + endpoint + " : " + httpClient.getResponseCode());
                    if (httpClient.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        continue;
                    }
                    db.delete(rec);
                    if (endpoint == ApiEndpoint.FRST_INITIALIZE_API && response != null && response.length() > 2) {
                        JSONObject obj = new JSONObject(response);
                        if (obj.optString("result", "").trim().equalsIgnoreCase("Success")) {
                            PreferenceStore.putBoolean("deviceFirstRegister", true, context);
                        }
                        String userId = obj.optString("user_id", "");
                        if (userId.length() > 0) {
                            PreferenceStore.putString("deviceServerUserId", userId, context);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /** app_key, app_id, api_key, device_id, appuserid, android_id, childAppId, timestamp, sdk versions, metrics. */
    private static StringBuilder commonParams(Context context) {
        String appKey = "";
        String apiKey = "";
        String appId = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }
        StringBuilder params = new StringBuilder();
        params.append("app_key=").append(appKey);
        params.append("&app_id=").append(appId);
        params.append("&api_key=").append(apiKey);
        params.append("&device_id=").append(Api.getDeviceId(context));
        params.append("&appuserid=").append(Api.getUserId(context));
        params.append("&android_id=").append(Api.getAndroidId(context));
        params.append("&childAppId=").append(ContextSdk.getChildId(context));
        params.append("&timestamp=").append((long) (System.currentTimeMillis() / 1000.0));
        params.append("&sdk_version=").append("SDK_v2.2.2");
        params.append("&sdk_i_version=").append(222);
        params.append("&metrics=").append(DeviceInfo.getMetrics(context));
        return params;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
