/*
 * Builds ContextData snapshots and stores the app's custom variables. getCurrentContext gathers
 * the first stored geo and profile rows, the active network's state, DeviceInfo metadata and the
 * variables. Each source sits in its own try, so a failing one leaves its empty default. The
 * variables live as one JSON object string in the preference "customVariables", parsed and
 * rewritten whole. A write that changes a value dispatches a VARIABLES vote through Api.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.DeviceInfo;
import velverix.common.model.types.VotingTypes.VoteType;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.PreferenceStore;

/**
 * Reads the device's current context for the rule engine, and keeps the app's custom variables
 * (a JSON object in the preference "customVariables") and the child app id.
 */
public class ContextSdk {

	/** The place type last reported by the places path (ContextChangeHandler); "" when unknown. */
	private static String locationType = "";

	private Context context = null;

	public ContextSdk(Context context) {
		this.context = context;
	}

	public static void setLocationType(String type) {
		// A null type is stored as "", so snapshots never carry a null location type.
		locationType = (type == null) ? "" : type;
	}

	public ContextData getCurrentContext() {
		// Defaults are set before any lookup, so each failed source still gives a usable snapshot:
		// empty JSON, "" or false.
		JSONObject geo = new JSONObject();
		JSONObject profile = new JSONObject();
		String competingApps = "";
		boolean roaming = false;
		String networkType = "";
		JSONObject deviceMetrics = new JSONObject();
		try {
			AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
			try {
				// Only the first record is read (limit 1); its value column holds the row's JSON.
				List<CampaignRecord> rows = db.getRecords(AnalyticsDatabase.TableType.EGeoFrequentTbl, 1, "");
				if (rows != null && rows.size() > 0) {
					geo = new JSONObject(rows.get(0).getValue());
				}
			} catch (Exception e) {
			}
			try {
				List<CampaignRecord> rows = db.getRecords(AnalyticsDatabase.TableType.EUserProfileTbl, 1, "");
				if (rows != null && rows.size() > 0) {
					profile = new JSONObject(rows.get(0).getValue());
					// profile is assigned before this line, so a profile without
					// competingapps.apps is still kept and only competingApps stays "".
					JSONArray apps = profile.getJSONObject("competingapps").getJSONArray("apps");
					competingApps = apps.toString();
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// With no connected network, roaming stays false and the type stays "", so an offline
			// device yields ("", false).
			if (info != null && info.isConnected()) {
				roaming = info.isRoaming();
				networkType = info.getTypeName().toLowerCase(Locale.US);
			}
		} catch (Exception e) {
		}
		try {
			deviceMetrics = DeviceInfo.getMetaData(context);
		} catch (Exception e) {
		}
		// Made through the pending constructor, so the last tracked event is taken when rule
		// matching first reads it.
		return new ContextData(locationType, geo,
				roaming, networkType, deviceMetrics, profile, competingApps, getVariablesData(context));
	}

	/** The manifest meta-data com.velverix.analytics.appid, "" when missing. */
	public String getAppId() {
		String appId = "";
		try {
			// When the manifest has no meta-data, ai.metaData is null; the exception falls to the
			// catch and "" is returned.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String value = ai.metaData.getString("com.velverix.analytics.appid");
			if (value != null) {
				appId = value;
			}
		} catch (Exception e) {
		}
		return appId;
	}

	private static JSONObject readVariables(Context context) {
		try {
			String raw = PreferenceStore.getString("customVariables", context);
			// A missing, empty or unparsable preference all give an empty object, so callers never
			// handle null.
			if (raw != null && raw.length() > 0) {
				return new JSONObject(raw);
			}
		} catch (Exception e) {
		}
		return new JSONObject();
	}

	/** The stored value of a custom variable, null when it was never set. */
	public static synchronized Object getCustomVariable(String key, Context context) {
		try {
			return readVariables(context).opt(key);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Stores a custom variable. A changed value is a context change, so VARIABLES campaigns are
	 * voted for.
	 */
	public static void setCustomVariable(String key, Object value, Context context) {
		boolean changed = false;
		try {
			synchronized (ContextSdk.class) {
				JSONObject vars = readVariables(context);
				Object old = vars.opt(key);
				// opt returns null for a missing key. For example, old "a" and new "a" means no
				// change and no vote, old null and new 5 means changed, and null to null means
				// unchanged.
				changed = (old == null) ? value != null : !old.equals(value);
				// With org.json, putting a null value removes the key instead of storing it.
				vars.put(key, value);
				// The read, change and rewrite all happen under the class lock, so two concurrent
				// setters cannot drop each other's keys.
				PreferenceStore.putString("customVariables", vars.toString(), context);
			}
		} catch (Exception e) {
		}
		// The vote is dispatched after the lock is released, so Api's handling never runs while
		// ContextSdk.class is held.
		if (changed) {
			try {
				Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", VoteType.VARIABLES.toString());
			} catch (Exception e) {
			}
		}
	}

	/** All custom variables, keyed by name. */
	public static synchronized HashMap<String, Object> getVariablesData(Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject vars = readVariables(context);
			Iterator<String> keys = vars.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values are copied as org.json returns them, so nested objects arrive as
				// JSONObject or JSONArray.
				map.put(key, vars.get(key));
			}
		} catch (Exception e) {
		}
		return map;
	}

	/** The install referrer (the "_ref" variable), "" when none. */
	public static String getReferrer(Context context) {
		try {
			Object ref = getCustomVariable("_ref", context);
			if (ref != null) {
				// toString turns any stored type into text, so a numeric referrer is returned as
				// its digits.
				return ref.toString();
			}
		} catch (Exception e) {
		}
		return "";
	}

	/** The child app id taken from the referrer's clickId, "" when none. */
	public static String getChildId(Context context) {
		try {
			return PreferenceStore.getString("childAppId", context);
		} catch (Exception e) {
		}
		return "";
	}

	public static void setChildId(String childId, Context context) {
		try {
			PreferenceStore.putString("childAppId", childId, context);
		} catch (Exception e) {
		}
	}
}
