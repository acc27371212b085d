/*
 * Registers the device with the analytics server on a background thread, then handles the outcome
 * on the main thread. doInBackground checks for a device id first; without one it sends nothing
 * and schedules a fresh registrar one second later. With an id, registerDevice builds the query
 * from manifest meta-data, package times, ids and device metrics, sends it, and sets registered on
 * a "Success" result. onPostExecute reads the queryParams and registered state left by that step:
 * it caches a request that was built but not accepted, saves a metadata snapshot and, if asked,
 * starts module setup and data sync.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.network.http.HttpClient;
import velverix.common.model.types.ApiConstants;
import velverix.common.model.types.UrlTypes.UrlType;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

public class DeviceRegistrar extends AsyncTask<Void, Void, Void> {
	/**
	 * Filled only by registerDevice, so it stays empty when the device id was missing;
	 * onPostExecute relies on that to skip caching.
	 */
	private StringBuilder queryParams = new StringBuilder();
	/**
	 * Becomes true only on HTTP 200 with a result of "Success" (any case).
	 */
	private boolean registered = false;
	private boolean syncAfterRegister = true;
	private Context context = null;
	/**
	 * Left null by the two boolean constructors; onPostExecute then falls back to
	 * Api.getInstance().
	 */
	private Api api = null;
	/**
	 * Sent as old_device_id only when non-empty.
	 */
	private String oldDeviceId = null;
	
	public DeviceRegistrar(Context context, Api api) {
		this.syncAfterRegister = true;
		this.context = context;		
		this.api = api;
	}
	
	public DeviceRegistrar(boolean syncAfterRegister, Context context) {
		this.syncAfterRegister = syncAfterRegister;
		this.context = context;
	}
	
	public DeviceRegistrar(boolean syncAfterRegister, Context context, String oldDeviceId) {
		this.syncAfterRegister = syncAfterRegister;
		this.context = context;
		this.oldDeviceId = oldDeviceId;
	}
	
	private void registerDevice() {
		String appKey="";
		String apiKey="";
		String appId="";
		try {
		      // If the app has no meta-data bundle, the NullPointerException is caught and all
		      // three keys stay empty.
		      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		      Bundle bundle = ai.metaData;
		      appKey = bundle.getString("com.velverix.analytics.appkey");
		      apiKey = bundle.getString("com.velverix.analytics.apikey");
		      appId = bundle.getString("com.velverix.analytics.appid");
		    } catch (NameNotFoundException | NullPointerException e) {
		    }	
		
		long installTime = -1;
		long updateTime = -1;		
		
		try {
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
		    if (packageInfo != null) {
	            installTime = packageInfo.firstInstallTime;
	            updateTime = packageInfo.lastUpdateTime;
	        }
		} catch (Exception ex) {
			installTime = -1;
		}
		
		try {
			queryParams.append("app_key=").append(appKey);
			queryParams.append("&app_id=").append(appId);
			queryParams.append("&api_key=").append(apiKey);
			queryParams.append("&device_id=").append(Api.getDeviceId(this.context));
			queryParams.append("&appuserid=").append(Api.getUserId(this.context));
			queryParams.append("&android_id=").append(Api.getAndroidId(this.context));			
			queryParams.append("&childAppId=").append(ContextSdk.getChildId(this.context));
			
			if(oldDeviceId != null && oldDeviceId.length() > 0) {
				queryParams.append("&old_device_id=").append(this.oldDeviceId);
			}
			
			// Converts milliseconds to whole seconds, e.g. 12345678 ms becomes 12345.
			queryParams.append("&timestamp=").append((long) (System.currentTimeMillis() / 1000.0));
			queryParams.append("&sdk_version=").append("SDK_v2.2.2");
			queryParams.append("&sdk_i_version=").append(222);
			queryParams.append("&inittime=").append(installTime);
			queryParams.append("&updatetime=").append(updateTime);
			queryParams.append("&metrics=").append(velverix.analytics.handler.DeviceInfo.getMetrics(this.context));
			
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("https://api.analytics.example/").append("i/V1/initialize?");
			
			HttpClient httpClient = new HttpClient(this.context);
			String response = httpClient.sendRequest(urlBuilder.toString(), queryParams.toString(), true);
			// Only a 200 response whose body is longer than two characters is parsed, so a body
			// such as "{}" is ignored.
			if(httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if(response != null && response.length() > 2) {
					JSONObject obj = new JSONObject(response);
					// getString throws when "result" is absent; the catch below then skips storing
					// user_id too and registered stays false.
					String result = obj.getString("result").trim();
					if(result != null && result.length() > 0 && result.equalsIgnoreCase("Success")) {
						this.registered = true;
						PreferenceStore.putBoolean("deviceFirstRegister", true, this.context);
					}
					
					String user_id = obj.optString("user_id","");
					
					// The server user id is stored only when the response carries a non-empty one.
					if(user_id != null && user_id.length() > 0)
						PreferenceStore.putString("deviceServerUserId", user_id, this.context);
				}			
			}
		} catch (Exception ex) {}
	}
	
	// Stores the registration request as a cached API call unless one is already stored
	private void cacheRegisterCall(String postdata) {
		try {
			AnalyticsDatabase db = AnalyticsDatabase.getInstance(this.context);
			// A row with the cached-calls name and the initialize endpoint id in lastused marks a
			// cached registration, so at most one is kept and later failures leave the first
			// stored query and timestamp in place.
			List<CampaignRecord> cacheData = db.query("name = ? AND lastused = ? ", new String[]{
				AnalyticsDatabase.TableType.ECachedApiCallsTbl.toString(), 
				ApiConstants.ApiEndpoint.FRST_INITIALIZE_API.getId()+"" 
			}, null);
			if(cacheData == null || cacheData.size() <= 0) {
				CampaignRecord cacheRecord = new CampaignRecord();
				// Stored in seconds, matching the timestamp sent in the query.
				cacheRecord.setTimestamp(System.currentTimeMillis() / 1000);
				cacheRecord.setName(AnalyticsDatabase.TableType.ECachedApiCallsTbl.toString());
				cacheRecord.setUrlType(UrlType.GET_UrlType.getValue());
				cacheRecord.setLastUsed(ApiConstants.ApiEndpoint.FRST_INITIALIZE_API.getId());
				cacheRecord.setData(postdata);
				db.insert(cacheRecord);
			}
		} catch (Exception ex) {}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String device_id = Api.getDeviceId(this.context);
			Logger.debug("Analytics register device id : "+device_id);
			// Each retry is a new registrar built with the (context, api) constructor, so
			// syncAfterRegister is true and oldDeviceId is not carried over; this task still
			// finishes and runs its own onPostExecute with an empty query.
			if(device_id == null || device_id.length() <= 0) {
				// No device id yet: start a new registration after one second
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
			        @Override
			        public void run() {
			        	Logger.debug("Analytics send register call");
			        	// Cancelling inside run stops the timer thread after its single firing.
			        	timer.cancel();
			        	DeviceRegistrar dr = new DeviceRegistrar(context, api);
						// On Honeycomb and later the retry runs on the thread pool rather than the
						// serial default executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							dr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							dr.execute();
			        }
			    }, 1000);
			} else {				
				Logger.debug("Analytics send register init");
				this.registerDevice();
			}
		} catch (Exception ex) {}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Logger.debug("Analytics register end : "+this.registered+" , "+this.syncAfterRegister);
		// Nothing was sent while the device id was missing, so there is nothing to cache.
		if(!this.registered && this.queryParams.length() > 0) {
			try {				
				cacheRegisterCall(this.queryParams.toString());				
			} catch (Exception ex) {}
		} 
		
		try {
			// The metadata snapshot is saved whether or not registration succeeded.
			PreferenceStore.putString("lastDeviceMetaDataSaved", velverix.analytics.handler.DeviceInfo.getMetaData(this.context).toString(), this.context);
			
			if(this.syncAfterRegister) {
				if(this.api == null)
					this.api = Api.getInstance();
				// Modules are initialised before the combined get request, which runs before the
				// put request.
				this.api.initModules();
				DataSyncReceiver.doCombineGetRequest(context);
				DataSyncReceiver.doCombinePutRequest(context);
			}
			
		} catch (Exception ex) {}		
	}
}
