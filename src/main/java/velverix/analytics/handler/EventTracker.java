/*
 * Each tracked event is written to the database, appended to the shared pending-key list and kept
 * as the last event for the next ContextData. All three steps happen under the class lock that
 * ContextData also takes, and the EVENTS vote follows outside that lock. Campaign events go to the
 * server separately, on a background CampaignResponseTask.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.common.model.types.CampaignTypes.CampaignPushType;
import velverix.common.model.types.VotingTypes.VoteType;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.Logger;
import velverix.ruleengine.campaign.CampaignResponseTask;

/**
 * Records the app's and the SDK's events: each is stored in ETrackedEventsTbl for the next upload
 * and becomes the current event that rules with what-conditions are matched against.
 */
public class EventTracker {

	/** The last tracked event, handed once to the ContextData that first reads it, which clears it. */
	public static String lastEventName = "";
	public static String lastEventData = null;

	/**
	 * Stores the event as {"key", "id", "data", "timestamp" (seconds)}, adds {"key"} to
	 * AnalyticsConfig.analyticsKeys and votes EVENTS.
	 */
	public static void trackEvent(final String name, final String id, final String data, final Context context) {
		try {
			// This is the lock ContextData.takeTrackedEvent holds, so a reader never pairs a new
			// name with old data.
			synchronized (EventTracker.class) {
				long now = System.currentTimeMillis() / 1000;
				JSONObject event = new JSONObject();
				event.put("key", name);
				event.put("id", id == null ? "" : id);
				// JSONObject.NULL keeps the "data" key present with a JSON null instead of
				// dropping it.
				event.put("data", data == null ? JSONObject.NULL : data);
				event.put("timestamp", now);

				CampaignRecord record = new CampaignRecord();
				record.setTableName(AnalyticsDatabase.TableType.ETrackedEventsTbl.toString());
				record.setData(event.toString());
				record.setCreatedTime(now);
				record.setTimestamp(now);
				AnalyticsDatabase.getInstance(context).insert(record);

				// Only the name goes into the list; the full event is in the database.
				AnalyticsConfig.analyticsKeys.put(new JSONObject().put("key", name));
				lastEventName = name;
				lastEventData = data;
			}
			Logger.debug("Analytics event tracked : " + name);
		} catch (Exception e) {
			// Any exception while storing returns before the vote, so a failed track triggers no
			// EVENTS vote.
			return;
		}
		try {
			Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", VoteType.EVENTS.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Reports a campaign event (received, viewed, clicked, deleted, buttons...) to the server; type
	 * is the CampaignPushType value.
	 */
	public static void trackCampaignEvent(final int type, final String ruleId, final String data, final Context context) {
		try {
			CampaignPushType pushType = null;
			for (CampaignPushType t : CampaignPushType.values()) {
				// The type is matched by value, e.g. 2002 gives CmpPushTypeBtn2; a value with no
				// match leaves pushType null.
				if (t.getValue() == type) {
					pushType = t;
					break;
				}
			}
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(ruleId);
			CampaignResponseTask task = new CampaignResponseTask(context, ids, pushType, data == null ? "" : data);
			// The thread pool lets reports run in parallel rather than queue behind other
			// AsyncTasks on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} catch (Exception e) {

		}
	}
}
