/*
 * Ends the running session when woken, clearing sessionRunning before endSession(true), then
 * releases the wake lock in a separate try so the release happens even if ending fails.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SessionReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		try {
			if(AnalyticsConfig.sessionHandler != null) {
				AnalyticsConfig.sessionHandler.sessionRunning = false;
				AnalyticsConfig.sessionHandler.endSession(true);				
			}
		} catch (Exception ex) {}		

		try {
			completeWakefulIntent(intent);
		} catch (Exception ex) {}
	}

}
