/*
 * Receives the broadcasts that NotificationHelper attaches to notification taps, buttons and
 * dismissals, and passes each intent unchanged to a new NotificationClickHandler. It also holds a
 * static flag marking an in-app campaign on screen.
 */
package velverix.context.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.ruleengine.pushmanager.NotificationClickHandler;

/**
 * Target of the campaign notifications' PendingIntents (taps, buttons, dismissals), and the flag
 * that an in-app campaign is on screen.
 */
public class UIEeventsHandler extends BroadcastReceiver {

    /** True while CampaignDisplay shows an in-app campaign. */
    public static boolean isCmpgVisible = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new NotificationClickHandler().handleNotificationIntent(context, intent);
        } catch (Exception e) {
        }
    }
}
