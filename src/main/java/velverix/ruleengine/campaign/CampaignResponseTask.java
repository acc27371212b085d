package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfo;
import velverix.common.model.types.ApiConstants.ApiEndpoint;
import velverix.common.model.types.CampaignTypes.CampaignPushType;
import velverix.common.model.types.UrlTypes.UrlType;
import velverix.network.http.HttpClient;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.AnalyticsDatabase.TableType;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.Logger;

public class CampaignResponseTask extends AsyncTask<Void,Void,Void>{
	 ArrayList<String> campaignIds=null;
	 CampaignPushType responseType=null;
	 
	 String value="";
	 JSONArray data=null;
	 Context context=null;
	 private  static boolean sending=false;
	 public CampaignResponseTask(Context context,ArrayList<String> campaignIds,CampaignPushType responseType,String value)
	 {
		 this.context=context;
		 this.campaignIds=campaignIds;
		 this.responseType=responseType;
		 this.value=value;
	 }
	 public CampaignResponseTask(Context context,ArrayList<String> campaignIds,CampaignPushType responseType,JSONArray data)
	 {
		 this.context=context;
		 this.campaignIds=campaignIds;
		 this.responseType=responseType;
		 this.value="";
		 this.data=data;
	 }
	@Override
	protected Void doInBackground(Void... params) {
		return sendBulkResponse(params);
	}

	/**
	 * Queues the encoded request body in the cached-calls table. The timestamp is stored in
	 * seconds.
	 */
	private void cacheApiCall(String data) {
		try
		{
			AnalyticsDatabase analyticsDatabase = AnalyticsDatabase.getInstance(context);
			CampaignRecord cRecord = new CampaignRecord();
			long currentTimestamp=System.currentTimeMillis();
			currentTimestamp=currentTimestamp/1000;
			cRecord.setTimestamp(currentTimestamp);
			cRecord.setTableName(TableType.ECachedApiCallsTbl.toString());
			cRecord.setUrlType(UrlType.GET_UrlType.getValue());
			cRecord.setLastUsed(ApiEndpoint.CMP_REPORTAPI.getId());
			cRecord.setData(data);
			analyticsDatabase.insert(cRecord);
		}
        
        catch (Exception e) {
		}
    }
	
	protected Void sendBulkResponse(Void... params)
	{ 
		StringBuilder response_data_str;
		JSONObject data_json;
		try {
			String app_id="";
			String api_key="";
			String app_key="";
			
			// If the manifest has no meta-data bundle, the NullPointerException is caught and all
			// three keys are sent as empty strings.
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;
				app_id = aBundle.getString("com.velverix.analytics.appid");
				api_key = aBundle.getString("com.velverix.analytics.apikey");
				app_key = aBundle.getString("com.velverix.analytics.appkey");
				} catch (PackageManager.NameNotFoundException | NullPointerException e) {

				}
				// Every parameter here starts with "&" because they are appended after
				// "args=<json>". Only the JSON part is URL-encoded; these values are appended raw.
				response_data_str = new StringBuilder("");
				
				response_data_str.append("&app_key=").append(app_key);
						response_data_str.append("&app_id=").append(app_id);
						response_data_str.append("&api_key=").append(api_key);
						response_data_str.append("&timestamp=").append((long)(System.currentTimeMillis()/1000.0));
						response_data_str.append("&device_id=").append(Api.getDeviceId(context));
						response_data_str.append("&appuserid=").append(Api.getUserId(context));
						response_data_str.append("&android_id=").append(Api.getAndroidId(context));
						response_data_str.append("&childAppId=").append(ContextSdk.getChildId(context));
				
						response_data_str.append("&metrics=").append(DeviceInfo.getMetrics(context, true));
						response_data_str.append("&sdk_version=").append("SDK_v2.2.2");
						response_data_str.append("&sdk_i_version=").append(222);
						response_data_str.append("&message_id=").append(Logger.getMessageId());
					
					data_json=new JSONObject();
					try
					{
					// The zone offset is sent in seconds. For example, UTC+5:30 gives 19800000 ms
					// / 1000 = 19800.
					data_json.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
					// Type 1001 sends the supplied data array as is and ignores campaignIds.
					if(responseType.getValue()==1001)
						data_json.put("data", this.data);
					else
					{
							JSONArray main_json=new JSONArray();
							
							// Each campaign id gets one entry holding a single response. A null
							// campaignIds throws here, and the exception is swallowed, so "data"
							// is left out of the payload.
							for (Iterator<String> iterator = campaignIds.iterator(); iterator
									.hasNext();) {
								String id = iterator.next();
								JSONObject campaign_id_object=new JSONObject();
								campaign_id_object.put("campid", id);
								JSONArray main_response=new JSONArray();
								JSONObject response=new JSONObject();
								int r_value=responseType.getValue();
								// Types 1000 and 2001 to 2003 send the caller's value. All other
								// types send the enum's own name.
								if(r_value==1000)
								{
					            	response.put("value",this.value);
								}
								else if(r_value==2001 || r_value==2002 || r_value==2003)
					            {
					            	response.put("value",this.value);
					            }
								else
								{
								  response.put("value",this.responseType.toString());
								}
								response.put("extra","");
								// qid carries the numeric response type, the same for every
								// campaign in the batch.
								response.put("qid", r_value);
								main_response.put(response);
								campaign_id_object.put("response", main_response);
								main_json.put(campaign_id_object);
							}
							
							data_json.put("data", main_json);	
					}
					}
					catch (Exception e) {
					}
			} catch (Exception e1) {
				// Nothing is sent or cached when building the query string fails.
				return null;
			}
			  String result_data="";
			  try
			  {
				try
				{
					// If encoding fails, result_data stays empty, and that empty body is still
					// posted or cached.
					result_data="args="+URLEncoder.encode(data_json.toString(), "UTF-8") +response_data_str;
				}
				catch (Exception e) {
				}
			  // An unregistered device never posts. Its response is cached instead.
			  if(Api.isDeviceRegistered(context))
			  {
				  //send to server
					HttpClient client = new HttpClient(context);
					client.sendRequest("https://api.campaign-service.example/i/V1/campaigns/bulkResponse?", result_data,true);
					int responseCode=client.getResponseCode();
					// Any status other than 200 caches the same body, so a failed post is kept
					// rather than dropped.
					if(responseCode!=200)
						cacheApiCall(result_data);
					if(sending==true)
					{
					}
			  }
			  else
			  {
				  //store in cached campaign response apicalls
				  cacheApiCall(result_data);
				  
			  }
			  }
			  catch (Exception e) {
			  }
			
		
		return null;
	}
	
}
