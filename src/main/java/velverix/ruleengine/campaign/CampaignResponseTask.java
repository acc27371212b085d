/*
 * Reports a user's response to one or more campaigns to the campaign report endpoint, on a
 * background thread. Each constructor sets the payload source: the first takes a single string
 * value, and the second takes a ready-made JSONArray, which is used for survey responses.
 * sendBulkResponse reads the app credentials from the manifest metadata, builds a query string of
 * identity and device fields, and sends the URL-encoded response JSON as the "args" field. When
 * the device is not registered, or the server answers with anything other than 200, the same body
 * is written to the cached API calls table instead.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.HttpURLConnection;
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
	 * Stores one unsent request body as a row in ECachedApiCallsTbl. The row carries the time in
	 * seconds, the GET url type and the report endpoint id (put there through setLastUsed). Any
	 * database error is swallowed, so a failed cache write is silent.
	 */
	private void cacheApiCall(String data) {
		try
		{
			AnalyticsDatabase analyticsDatabase = AnalyticsDatabase.getInstance(context);
			CampaignRecord cRecord = new CampaignRecord();
			// Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
			long currentTimestamp=System.currentTimeMillis()/1000;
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
		StringBuilder queryParams;
		JSONObject data_json;
		try {
			String app_id="";
			String api_key="";
			String app_key="";
			
			// If the metadata bundle is null, the first getString throws an NPE, which is caught,
			// so all three values stay "". If only one key is missing, Bundle.getString returns
			// null and the literal "null" is appended.
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;
				app_id = aBundle.getString("com.velverix.analytics.appid");
				api_key = aBundle.getString("com.velverix.analytics.apikey");
				app_key = aBundle.getString("com.velverix.analytics.appkey");
				} catch (PackageManager.NameNotFoundException | NullPointerException e) {

				}
				// Each field starts with "&" so that the whole builder can be appended straight
				// after the args value. The field values are appended without URL encoding.
				queryParams = new StringBuilder("");
				
				queryParams.append("&app_key=").append(app_key);
						queryParams.append("&app_id=").append(app_id);
						queryParams.append("&api_key=").append(api_key);
						// Same seconds value as elsewhere: the millisecond count is divided as a
						// double and then truncated by the cast.
						queryParams.append("&timestamp=").append((long)(System.currentTimeMillis()/1000.0));
						queryParams.append("&device_id=").append(Api.getDeviceId(context));
						queryParams.append("&appuserid=").append(Api.getUserId(context));
						queryParams.append("&android_id=").append(Api.getAndroidId(context));
						queryParams.append("&childAppId=").append(ContextSdk.getChildId(context));
				
						queryParams.append("&metrics=").append(DeviceInfo.getMetrics(context, true));
						queryParams.append("&sdk_version=").append("SDK_v2.2.2");
						queryParams.append("&sdk_i_version=").append(222);
						queryParams.append("&message_id=").append(Logger.getMessageId());
					
					data_json=new JSONObject();
					try
					{
					// The device's current UTC offset in seconds, including daylight saving. For
					// example, UTC+5:30 gives 19800000 ms, which becomes 19800.
					data_json.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
					// Survey responses send the caller's array unchanged, and campaignIds is not
					// read on this path.
					if(responseType.getValue()==CampaignPushType.CmpTypeSurvey.getValue())
						data_json.put("data", this.data);
					else
					{
							// Builds one entry per campaign id, shaped {campid, response:[{value,
							// extra:"", qid}]}. For example, ids ["a","b"] with a rating value "4"
							// give two entries, each with value "4".
							JSONArray main_json=new JSONArray();
							
							for (Iterator<String> iterator = campaignIds.iterator(); iterator
									.hasNext();) {
								String id = iterator.next();
								JSONObject campaign_id_object=new JSONObject();
								campaign_id_object.put("campid", id);
								JSONArray main_response=new JSONArray();
								JSONObject response=new JSONObject();
								int r_value=responseType.getValue();
								// Rating and the three button types send the caller's value. Every
								// other type sends the enum's own name.
								if(r_value==CampaignPushType.CmpTypeRating.getValue())
								{
					            	response.put("value",this.value);
								}
								else if(r_value==CampaignPushType.CmpPushTypeBtn1.getValue() || r_value==CampaignPushType.CmpPushTypeBtn2.getValue() || r_value==CampaignPushType.CmpPushTypeBtn3.getValue())
					            {
					            	response.put("value",this.value);
					            }
								else
								{
								  response.put("value",this.responseType.toString());
								}
								response.put("extra","");
								// qid always carries the numeric code of responseType, whichever
								// value was chosen above.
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
				// If anything in the credential or query-building stage throws, the task ends here
				// without sending or caching.
				return null;
			}
			  String requestBody="";
			  try
			  {
				try
				{
					// If encoding fails, requestBody stays empty, and that empty body is still
					// posted or cached.
					requestBody="args="+URLEncoder.encode(data_json.toString(), "UTF-8") +queryParams;
				}
				catch (Exception e) {
				}
			  // Registration alone decides between posting the body now and caching it.
			  if(Api.isDeviceRegistered(context))
			  {
				  //send to server
					HttpClient client = new HttpClient(context);
					client.sendRequest(ApiEndpoint.CMP_REPORTAPI.getUrl(), requestBody,true);
					int responseCode=client.getResponseCode();
					// Any status other than 200, including other 2xx codes, causes the body to be
					// cached as well.
					if(responseCode!=HttpURLConnection.HTTP_OK)
						cacheApiCall(requestBody);
					if(sending==true)
					{
					}
			  }
			  else
			  {
				  //store in cached campaign response apicalls
				  cacheApiCall(requestBody);
				  
			  }
			  }
			  catch (Exception e) {
			  }
			
		
		return null;
	}
	
}
