/*
 * Counts started activities to tell foreground from background. When the count goes from 0 to 1,
 * any pending end alarm is cancelled and a session starts if none is running. When it drops back
 * to 0, SessionReceiver's alarm is scheduled to end the session later. start registers the
 * callbacks and stop removes them and ends a running session at once. The session counters and the
 * pending-key list are static, so they are shared by every instance and read by other modules.
 */
package velverix.analytics.handler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

/**
 * The analytics module: follows the app's activities to know whether it is in the foreground and
 * runs sessions. A session starts when the app comes to the front and ends when SessionReceiver's
 * alarm fires delaySessionInterval ms after the app left it; the end is tracked as "_session_end".
 */
public class AnalyticsConfig {

	public static boolean appInForeground = false;
	/** Displays in the running session (CampaignManager counts them). */
	public static int inAppShownCount = 0;
	public static int foregroundPushCount = 0;
	public static int backgroundPushCount = 0;
	public static String lastPushRuleId = "";
	/** {"key": eventName} of the events tracked and not yet uploaded. */
	public static JSONArray analyticsKeys = new JSONArray();
	public static SessionHandler sessionHandler = null;

	/**
	 * Used when no delaySessionInterval is stored, which getLong reports as a negative value: the
	 * session ends 30 s after the app leaves the front.
	 */
	private static final long DEFAULT_SESSION_DELAY = 30000L;

	private final Context context;
	private boolean skipDelay = false;
	/**
	 * Activities between onStart and onStop; 0 means the app is in the background.
	 */
	private int startedActivities = 0;
	private Application.ActivityLifecycleCallbacks callbacks = null;

	/** The running session; SessionReceiver ends it. */
	public static class SessionHandler {
		/**
		 * Checked by onForeground and stop so a session is neither started twice nor ended twice.
		 */
		public boolean sessionRunning = false;
		private long startTime = 0;
		private final Context context;

		SessionHandler(Context context) {
			this.context = context;
		}

		void startSession() {
			sessionRunning = true;
			// Kept in seconds to match the length endSession computes; 0 means no start is
			// recorded.
			startTime = System.currentTimeMillis() / 1000;
			// Reset per session, so endSession reports only this session's in-app displays and
			// pushes.
			inAppShownCount = 0;
			foregroundPushCount = 0;
			backgroundPushCount = 0;
			Logger.debug("Analytics session started");
		}

		/**
		 * @param record true to track the session's end with its length in seconds
		 */
		public void endSession(boolean record) {
			try {
				sessionRunning = false;
				// For example, a start at 1000 s and an end at 1090 s records length 90. startTime
				// is zeroed afterwards, so a second call records nothing.
				if (record && startTime > 0) {
					long now = System.currentTimeMillis() / 1000;
					JSONObject data = new JSONObject();
					data.put("start", startTime);
					data.put("length", now - startTime);
					data.put("inapp", inAppShownCount);
					data.put("fgpush", foregroundPushCount);
					data.put("bgpush", backgroundPushCount);
					EventTracker.trackEvent("_session_end", "", data.toString(), context);
				}
				startTime = 0;
			} catch (Exception e) {

			}
		}
	}

	public AnalyticsConfig(Context context) {
		this.context = context.getApplicationContext();
	}

	/** With skipDelay a session ends as soon as the app leaves the front. */
	public void setSkipDelay(boolean skipDelay) {
		this.skipDelay = skipDelay;
	}

	public void start() {
		try {
			// The handler is static and reused, so a session already running survives a new
			// AnalyticsConfig instance.
			if (sessionHandler == null) {
				sessionHandler = new SessionHandler(context);
			}
			loadPendingKeys();
			// The service starts after the app's first activity is up, so its start is not seen.
			if (isProcessInForeground()) {
				// Counting the unseen activity keeps the counter balanced: when it stops, the
				// count returns to 0 and the background path runs.
				startedActivities = 1;
				onForeground();
			}
			callbacks = new Application.ActivityLifecycleCallbacks() {
				public void onActivityStarted(Activity activity) {
					startedActivities++;
					if (startedActivities == 1) {
						onForeground();
					}
				}

				public void onActivityStopped(Activity activity) {
					// The guard keeps a stop whose start was never counted from driving the count
					// below zero.
					if (startedActivities > 0) {
						startedActivities--;
						if (startedActivities == 0) {
							onBackground();
						}
					}
				}

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
				public void onActivityResumed(Activity activity) {}
				public void onActivityPaused(Activity activity) {}
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
				public void onActivityDestroyed(Activity activity) {}
			};
			((Application) context).registerActivityLifecycleCallbacks(callbacks);
		} catch (Exception e) {

		}
	}

	public void stop() {
		try {
			if (callbacks != null) {
				((Application) context).unregisterActivityLifecycleCallbacks(callbacks);
				callbacks = null;
			}
		} catch (Exception e) {

		}
		try {
			// Cancelling first keeps the alarm from ending the session again after stop has
			// already ended it.
			cancelSessionAlarm();
			if (sessionHandler != null && sessionHandler.sessionRunning) {
				sessionHandler.endSession(true);
			}
			// Cleared so a later start creates a fresh handler.
			sessionHandler = null;
		} catch (Exception e) {

		}
	}

	private void onForeground() {
		appInForeground = true;
		try {
			// Returning before the alarm fires cancels it, so a brief trip to the background
			// continues the same session.
			cancelSessionAlarm();
			if (sessionHandler != null && !sessionHandler.sessionRunning) {
				sessionHandler.startSession();
			}
		} catch (Exception e) {

		}
	}

	private void onBackground() {
		appInForeground = false;
		try {
			long delay = PreferenceStore.getLong("delaySessionInterval", context);
			if (delay < 0) {
				delay = DEFAULT_SESSION_DELAY;
			}
			if (skipDelay) {
				delay = 0;
			}
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Elapsed realtime counts from boot including sleep, and the wakeup type wakes the
			// device; with delay 30000 the alarm fires 30 s after the app left.
			alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, sessionIntent());
		} catch (Exception e) {

		}
	}

	private PendingIntent sessionIntent() {
		// Request code 200 and the same intent give the same PendingIntent every time, so the
		// cancel matches the alarm that was set; FLAG_IMMUTABLE is added only where the platform
		// supports it.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, 200, new Intent(context, SessionReceiver.class), flags);
	}

	private void cancelSessionAlarm() {
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(sessionIntent());
		} catch (Exception e) {

		}
	}

	private boolean isProcessInForeground() {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo p : processes) {
					if (p.pid == Process.myPid()) {
						// Only this process's entry decides; a missing entry or any failure counts
						// as background.
						return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					}
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/** Events stored by an earlier run and not yet uploaded are still pending keys. */
	private void loadPendingKeys() {
		try {
			// Keys already in memory were loaded earlier in this process; loading again would
			// duplicate them.
			if (analyticsKeys.length() > 0) {
				return;
			}
			List<CampaignRecord> events = AnalyticsDatabase.getInstance(context).getRecords(AnalyticsDatabase.TableType.ETrackedEventsTbl, 0, "");
			if (events != null) {
				for (CampaignRecord rec : events) {
					try {
						// A record whose data has no "key" is skipped on its own without stopping
						// the rest.
						String key = new JSONObject(rec.getData()).getString("key");
						analyticsKeys.put(new JSONObject().put("key", key));
					} catch (Exception e) {

					}
				}
			}
		} catch (Exception e) {

		}
	}
}
