/*
 * Runs campaign rule syncs on a background thread and stores the campaign definitions the server
 * returns in the local analytics database. A static running flag makes only one task handle its
 * intent at a time: a task built while another is running is marked skipped and does nothing.
 * handleRuleIntent reads the RuleId, RuleAction and Forced extras and passes them to
 * DataSyncReceiver's combined request unless the action is "deleted". The save methods parse a
 * JSON array of campaigns. saveCampaigns merges entries into per-type tables using delete flags
 * and audience ("who") rules, while the at-risk and funnel variants empty their own table and then
 * insert every entry.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventTracker;
import velverix.analytics.handler.FeedbackReceiver;
import velverix.common.model.types.CampaignTypes.CampaignPushType;
import velverix.common.model.types.VotingTypes.VoteType;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.AnalyticsDatabase.TableType;
import velverix.context.rules.CampaignRecord;
import velverix.context.rules.ContextRule;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.UIEeventsHandler;

public class RuleSyncTask extends  AsyncTask<Void,Void,Void>{
	/**
	 * Static, so it is shared by all instances. It is set in processInBackground and cleared in
	 * the finally block of handleRuleIntent.
	 */
	private static boolean running=false;
	Context context=null;
	Intent intent=null;
	/**
	 * Fixed at construction. A skipped task never sets or clears running.
	 */
	private boolean skipped =false;
	public RuleSyncTask(Intent intent, Context context)
	{
		this.context=context;
		this.intent=intent;
		// Tested when the task is built, so the task stays skipped even if the other run has ended
		// by the time this one executes.
		if(running)
		{
			skipped =true;
		}
	}
	@Override
	protected Void doInBackground(Void... params) {
		return processInBackground(params);
	}
	/**
	 * Deletes the rows one at a time. An exception stops the remaining deletes without any report.
	 */
	private void deleteAtRiskCampaigns(AnalyticsDatabase analyticsDatabase) {
		try
		{
			List<CampaignRecord> deleteRecords=analyticsDatabase.getRecords(TableType.EAppAtRiskCmpTbl,0,"");
			if(deleteRecords!=null&& deleteRecords.size()>0)
			{
				for (Iterator<CampaignRecord> iterator = deleteRecords.iterator(); iterator.hasNext();) {
					CampaignRecord dRecord =iterator.next();
					analyticsDatabase.delete(dRecord);
				}
			}
		}
		catch (Exception e) {
		}
	}
	private void deleteFunnelCampaigns(AnalyticsDatabase analyticsDatabase) {
		try
		{
			List<CampaignRecord> deleteRecords=analyticsDatabase.getRecords(TableType.EAppFunnelCmpTbl,0,"");
			if(deleteRecords!=null&& deleteRecords.size()>0)
			{
				for (Iterator<CampaignRecord> iterator = deleteRecords.iterator(); iterator.hasNext();) {
					CampaignRecord dRecord =iterator.next();
					analyticsDatabase.delete(dRecord);
				}
			}
		}
		catch (Exception e) {
		}
	}

	protected Void processInBackground(Void... params)
	{
	   try {
		   // Both tests are needed: skipped covers tasks built during another run, and running
		   // covers a run that started after this task was built.
		   if (!running&& !skipped) {
			   running=true;
		       handleRuleIntent(intent);		   }
	   }
	   catch (Exception e) {
	   }
	   return null;
	}


	/**
	 * The running flag is cleared on every path, so the next task runs.
	 */
	public void handleRuleIntent(Intent intent) {
		try {
			// An unregistered device returns here, and the finally block still clears running.
			if(!Api.isDeviceRegistered(context))
				return;
			String ruleid = "";
			String ruleAction= "";
			String forced="";
			// Each extra is copied only when it is non-null and non-empty, so the call below
			// always receives "" rather than null.
			if(intent != null && intent.getStringExtra("RuleId") != null && !intent.getStringExtra("RuleId").isEmpty())
				ruleid = intent.getStringExtra("RuleId");
			if(intent != null && intent.getStringExtra("RuleAction") != null && !intent.getStringExtra("RuleAction").isEmpty())
				ruleAction = intent.getStringExtra("RuleAction");
			if(intent != null && intent.getStringExtra("Forced") != null && !intent.getStringExtra("Forced").isEmpty())
				forced = intent.getStringExtra("Forced");
			// The comparison ignores case, so "Deleted" is also not forwarded.
			if(!ruleAction.equalsIgnoreCase("deleted"))
			{
				DataSyncReceiver.doCombineGetRequest(context, ruleid,ruleAction,forced);
			}
		}
		catch (Exception e) {

		}
		finally {
			running=false;
		}
	}



	public void saveCampaigns(String result,  String ruleid,
								 String state, String status) {
		try {
		
			// A malformed result throws a JSONException, which the outer catch takes, and nothing
			// is saved.
			JSONArray recordsJson = new JSONArray(result);
			
			if(recordsJson == null)
				return;
			AnalyticsDatabase analyticsDatabase = AnalyticsDatabase.getInstance(context);
			// A snapshot taken once before the loop. Rows deleted or inserted during the loop are
			// not reflected in it.
			List<CampaignRecord> allDBRecords=analyticsDatabase.getAllRecords();

			ContextSdk contextSdk=new ContextSdk(context);
			ContextData contextData =contextSdk.getCurrentContext();
			ArrayList<String> visibleCampaignIds=new ArrayList<String>();
			// Holds the largest "st" among entries other than the special _id. For example, st
			// values 100, 250 and 180 store 250. Entries without st are ignored.
			long updatedLastPullTime=-1;
			for (int i = 0; i < recordsJson.length(); i++) {
				try {
					JSONObject child = recordsJson.getJSONObject(i);
					String type=child.getString("t");
					String _id=child.getString("_id");
					try
					{
						if(!_id.equalsIgnoreCase("xxxxx"))
						{
							long startTime=child.getLong("st");
							if(startTime>updatedLastPullTime)
								updatedLastPullTime=startTime;
						}
					}
					catch (Exception e) {
					}
					boolean doesFormExist=false;
					// An entry with the special _id is skipped when the feedback table already
					// holds a record whose data has that same _id.
					if(_id.equalsIgnoreCase("xxxxx"))
					{
						List<CampaignRecord> formRecords=analyticsDatabase.getRecords(TableType.EAppFeedbackCmpTbl,0,"");
						if(formRecords!=null && formRecords.size()>0)
						{
							for (Iterator<CampaignRecord> iterator = formRecords.iterator(); iterator
									.hasNext();) {
								CampaignRecord existingRecord = iterator.next();
								try
								{
									JSONObject existingRecordData=new JSONObject(existingRecord.getData());
									if(existingRecordData!=null)
									{
										if(existingRecordData.getString("_id").equalsIgnoreCase("xxxxx"))
										{
											doesFormExist=true;
											break;
										}
									}
								}
								catch (Exception e) {
								}
							}
						}
					}
					if(doesFormExist)
						continue;
					// without a readable delete flag the stored records are left untouched
					boolean deleteFlagRead=true;
					// Taken from the "d" field. Together with deleteFlagRead it decides between
					// deleting the stored copy and replacing it.
					boolean deleteData=false;
					try
					{
						deleteData=child.getBoolean("d");
					}
					catch (Exception e) {
						deleteFlagRead=false;
					}
					boolean saveData=true;
					if(deleteFlagRead && deleteData)
					{
						if(allDBRecords!=null && allDBRecords.size() >0)
						{
							CampaignRecord deleteRecord=null;
							for (Iterator<CampaignRecord> iterator = allDBRecords.iterator(); iterator
									.hasNext();) {
								CampaignRecord existingRecord = iterator.next();
								try
								{
									JSONObject existingRecordData=new JSONObject(existingRecord.getData());
									if(existingRecordData!=null)
									{
										if(existingRecordData.getString("_id").equalsIgnoreCase(_id))
										{
											deleteRecord=existingRecord;
											break;
										}
									}
								}
								catch (Exception e) {
								}
							}
							if(deleteRecord!=null)
							{
								analyticsDatabase.delete(deleteRecord);
							}
							
						}
						// campaigns flagged as deleted are never stored again
						continue;
					}
					else if(deleteFlagRead && allDBRecords!=null && allDBRecords.size() >0)
					{
						for (Iterator<CampaignRecord> iterator = allDBRecords.iterator(); iterator
								.hasNext();) {
							CampaignRecord existingRecord = iterator.next();
							try
							{
								JSONObject existingRecordData=new JSONObject(existingRecord.getData());
								if(existingRecordData!=null)
								{
									if(existingRecordData.getString("_id").equalsIgnoreCase(_id))
									{
										//need to remove and re add
										analyticsDatabase.delete(existingRecord);
										saveData=false;
										break;
									}
								}
							}
							catch (Exception e) {
							}
						}
					}
					//check the rules .................
					try
					{
						// Match codes: 0 keeps saveData unchanged, -1 is covered by the existing
						// comment, and -2 stores the entry without status. Any other code leaves
						// saveData as it is.
						ContextRule rule=new ContextRule(child.toString());
						if(rule != null && rule.hasWhoConditions())
						{
							int evaluatedResult=rule.getWhoMatchCode(contextData);
							if(saveData==true&& evaluatedResult==0)
								saveData=true;
							else if(evaluatedResult==-1)
							{
								// excluded campaigns are dropped unless an older copy was just replaced
								if(saveData)
									continue;
							}
							else if(evaluatedResult==-2)
								saveData=false;
						}
					}
					catch (Exception e) {
					}
					// Every entry that reaches this point is inserted. saveData only decides the
					// status, the visible list and the tracking event.
					CampaignRecord cRecord = new CampaignRecord();
					{
						if(saveData)
						{
							if(!_id.equalsIgnoreCase("xxxxx"))
							{
								visibleCampaignIds.add(_id);
								EventTracker.trackEvent(CampaignPushType.CmpTypeReceived.getName(),_id,null,context);
							}
							cRecord.setStatus(1L);
						}
						// The type comparison ignores case. An unknown type leaves the table name
						// unset on the inserted record.
						if(type.equalsIgnoreCase("FEEDBACK")) {
							cRecord.setTableName(TableType.EAppFeedbackCmpTbl.toString());
							
						}
						else if(type.equalsIgnoreCase("PUSH")) {
							
							cRecord.setTableName(TableType.EAppPushCmpTbl.toString());
						}
						else if(type.equalsIgnoreCase("IN-APP")) {
							cRecord.setTableName(TableType.EAppInAppCmpTbl.toString());
						}
						else if(type.equalsIgnoreCase("RATING")) {
							
							cRecord.setTableName(TableType.EAppRatingCmpTbl.toString());
						}
						else if(type.equalsIgnoreCase("SURVEY")) {
							
							cRecord.setTableName(TableType.EAppSurveyCmpTbl.toString());
						}
						cRecord.setData(child.toString());
						analyticsDatabase.insert(cRecord);
					}
				}
				
				catch (Exception e) {
				}
			}
			// Written only when at least one entry had a readable st value.
			if(updatedLastPullTime!=-1)
			{
				PreferenceStore.putLong("lastCampaignPullTime", updatedLastPullTime, context);
			}
		
			// Dispatches the voting event only when at least one campaign became visible in this
			// sync and UIEeventsHandler reports no campaign currently shown.
			if(visibleCampaignIds!=null && visibleCampaignIds.size() >0 && UIEeventsHandler.isCmpgVisible==false)
			{
				try {
					String votingType=VoteType.TIME.toString();
					Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", votingType);
				}
				catch (Exception ex)
				{

				}
			}
			try
			{
				// The feedback form is shown only on API 19 or lower. The time tick receiver is
				// set up on every version.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
					FeedbackReceiver.showFeedbackForm(context);
				TimeTickReceiver.setupTimeTickReceiver(context,true);
			}
			catch (Exception e) {
			}
			
		}
		catch (Exception e) {
		}
	}
	/**
	 * Empties EAppAtRiskCmpTbl and then inserts every entry that has both "t" and "_id". An entry
	 * missing either one throws and is skipped alone.
	 */
	public void saveAtRiskCampaigns(String result,  String ruleid,
													String state, String status) {
		try {
			
			JSONArray recordsJson = new JSONArray(result);
			
			if(recordsJson == null)
				return;
			
			AnalyticsDatabase analyticsDatabase = AnalyticsDatabase.getInstance(context);
			// The table is emptied only after the result has parsed, so a malformed result leaves
			// the old rows in place.
			deleteAtRiskCampaigns(analyticsDatabase);
			for (int i = 0; i < recordsJson.length(); i++) {
				try {
					JSONObject child = recordsJson.getJSONObject(i);
					CampaignRecord cRecord = new CampaignRecord();
					String type=child.getString("t");
					String _id=child.getString("_id");
					cRecord.setTableName(TableType.EAppAtRiskCmpTbl.toString());
					cRecord.setData(child.toString());
					analyticsDatabase.insert(cRecord);
					EventTracker.trackEvent(CampaignPushType.CmpTypeReceived.getName(),_id,null,context);
				}
				catch (Exception e) {
				}
			}
		}
		catch (Exception e) {
		}
	}
	/**
	 * Same replace-all pattern as the at-risk save, but for EAppFunnelCmpTbl, and only "_id" is
	 * required for an entry to be stored.
	 */
	public void saveFunnelCampaigns(String result,  String ruleid,
									String state, String status) {
		try {
			
			JSONArray recordsJson = new JSONArray(result);
			
			if(recordsJson == null)
				return;

			AnalyticsDatabase analyticsDatabase = AnalyticsDatabase.getInstance(context);
			// Runs after parsing, so a malformed result keeps the existing funnel rows.
			deleteFunnelCampaigns(analyticsDatabase);

			for (int i = 0; i < recordsJson.length(); i++) {
				try {
					JSONObject child = recordsJson.getJSONObject(i);
					CampaignRecord cRecord = new CampaignRecord();
					String _id=child.getString("_id");
					cRecord.setTableName(TableType.EAppFunnelCmpTbl.toString());
					cRecord.setData(child.toString());
					analyticsDatabase.insert(cRecord);
					EventTracker.trackEvent(CampaignPushType.CmpTypeReceived.getName(),_id,null,context);
				}
				catch (Exception e) {
				}
			}
		}
		catch (Exception e) {
		}
	}
}
