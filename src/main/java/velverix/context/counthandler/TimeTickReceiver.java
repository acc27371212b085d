package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import velverix.activitysdk.Api;
import velverix.common.model.types.VotingTypes.VoteType;
import velverix.context.utility.Logger;

/**
 * Votes TIME on every minute tick, so campaigns with time conditions are checked each minute.
 */
public class TimeTickReceiver extends BroadcastReceiver {

    private static TimeTickReceiver receiver = null;
    private static Context registeredContext = null;

    /**
     * Registers the tick receiver on the application context once; later calls keep it.
     *
     * @param reRegister true (after a campaign sync) replaces the current registration with a
     *                   fresh one
     */
    public static synchronized void setupTimeTickReceiver(Context context, boolean reRegister) {
        try {
            if (receiver != null && reRegister) {
                try {
                    registeredContext.unregisterReceiver(receiver);
                } catch (Exception e) {
                }
                receiver = null;
            }
            if (receiver == null) {
                registeredContext = context.getApplicationContext();
                TimeTickReceiver tickReceiver = new TimeTickReceiver();
                registeredContext.registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                receiver = tickReceiver;
                Logger.debug("TimeTickReceiver registered");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Api.getInstance().dispatchEvent("rulemgr_context_change_event", "", VoteType.TIME.toString());
        } catch (Exception e) {
        }
    }
}
