/*
 * Handles a tap on, or a dismissal of, a campaign notification, routed by the "For" extra of the
 * intent. A dismissal only records a deleted campaign event. A tap records a click event, cancels
 * the notification and reports any action-button choice in the background. It then opens the app,
 * a URL or a deep link, or hands the URL to the host app through a broadcast, depending on the
 * "RFor", "ExtTy" and "ExtUrl" extras. Any exception ends handling silently.
 */
package velverix.ruleengine.pushmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import velverix.analytics.handler.EventTracker;
import velverix.common.model.types.CampaignTypes.CampaignPushType;
import velverix.ruleengine.campaign.CampaignResponseTask;

public class NotificationClickHandler {

    public void handleNotificationIntent(Context context, Intent intent) {

        try {
            Bundle extras = intent.getExtras();
            String forVal = extras.getString("For");
            // Without a "For" value there is no handler to choose, so the intent is ignored.
            if (forVal == null || forVal.isEmpty())
                return;

            String rForVal = "";
            String extUrl = "";

            String ruleId = extras.getString("RuleId");

            Intent i = null;
            CampaignPushType pushType;
            if (forVal.equalsIgnoreCase("ClickHandle")) {
                pushType = CampaignPushType.CmpTypeClicked;
                if (ruleId != null && ruleId.length() > 0) {
                    // Click events are tracked only when a rule id was supplied.
                    EventTracker.trackCampaignEvent(pushType.getValue(), ruleId, null, context);
                }

                rForVal = extras.getString("RFor");
                extUrl = intent.getStringExtra("ExtUrl");
                String extType = extras.getString("ExtTy");
                try {
                    int notifId = extras.getInt("NotifId");
                    if (notifId != -1 || notifId > 0) {
                        // Removes the tapped notification, and the close-system-dialogs broadcast
                        // collapses the notification shade so the opened screen is visible.
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(notifId);
                        context.sendBroadcast(new Intent(
                                Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                } catch (Exception e) {
                }

                try {
                    int btnId = extras.getInt("ButtonId");
                    if (btnId != -1 || btnId > 0) {
                        pushType = CampaignPushType.CmpPushTypeBtn1;
                        // Maps the button id to a push type; for example 2002 gives
                        // CmpPushTypeBtn2, and any id outside 2001 to 2003 keeps the
                        // CmpPushTypeBtn1 default.
                        switch (btnId) {
                            case 2001:
                                pushType = CampaignPushType.CmpPushTypeBtn1;
                                break;
                            case 2002:
                                pushType = CampaignPushType.CmpPushTypeBtn2;
                                break;
                            case 2003:
                                pushType = CampaignPushType.CmpPushTypeBtn3;
                                break;
                        }
                        String btnTxt = extras.getString("ButtonTxt");
                        // The button response is sent only when the button text is present, on a
                        // background task. From Honeycomb on, it uses the thread pool executor so
                        // it runs in parallel with other tasks instead of queueing on the serial
                        // default.
                        if (btnTxt != null && btnTxt.length() > 0) {

                            ArrayList<String> ruleIdList = new ArrayList<String>();
                            ruleIdList.add(ruleId);

                            CampaignResponseTask responseTask = new CampaignResponseTask(context, ruleIdList, pushType, btnTxt);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                responseTask.execute();
                        }
                    }
                } catch (Exception e) {
                }


                // Without a route the app's launcher activity is opened, resetting its task if
                // needed, and handling stops.
                if (rForVal == null || rForVal.isEmpty()) {
                    i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(i);
                    return;
                }
                // An expand route opens nothing; the click was already tracked above.
                if (rForVal.equalsIgnoreCase("expand")) {
                    return;
                }

                // Any route other than exturl also just opens the app.
                if (!rForVal.equalsIgnoreCase("exturl")) {
                    i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(i);
                    return;
                }

                // For exturl the intent is built from ExtTy: lp and dl both view the URL. With no
                // ExtTy, http or https URLs are viewed directly, and any other value containing a
                // scheme separator is treated as a deep link. An unmatched value leaves i null.
                if (extType != null && extType.length() > 0) {
                    if (extType.equalsIgnoreCase("lp")) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (extType.equalsIgnoreCase("dl")) {
                        Uri uri = Uri.parse(extUrl);
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        i.setData(uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    if (extUrl.startsWith("http://") ||
                            extUrl.startsWith("https://")) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (extUrl != null && extUrl.length() > 0 && extUrl.contains("://")) {
                        Uri uri = Uri.parse(extUrl);
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        i.setData(uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            }
            else if (forVal.equalsIgnoreCase("DeleteHandle")) {

                pushType = CampaignPushType.CmpTypeDeleted;
                if(ruleId != null && ruleId.length() > 0)
                    EventTracker.trackCampaignEvent(pushType.getValue(), ruleId, null, context);

                return;
            }
            else
                return;

            if (i != null) {
                try {
                    context.startActivity(i);
                } catch (Exception e) {
                    try {
                        String urlVal = "http://" + extUrl;

                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlVal));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    } catch (Exception ex) {
                    }

                }
            } else {
                // When no viewer intent was built, the URL, with double quotes removed, is offered
                // to the host app as a CampaignEvent broadcast that may also reach stopped
                // packages.
                Intent broadcastIntent = new Intent();
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                broadcastIntent.setAction("com.velverix.CampaignEvent");
                broadcastIntent.putExtra("Clicked", "True");
                broadcastIntent.putExtra("Exturl", extUrl.replaceAll("\\\"", ""));
                boolean hasReceiver = false;
                try {
                    PackageManager pm = context.getPackageManager();
                    // The broadcast is sent only if some receiver is registered for it; otherwise,
                    // or if the query fails, the launcher activity is opened instead.
                    List<ResolveInfo> list = pm.queryBroadcastReceivers(broadcastIntent, 0);
                    if (list != null && list.size() > 0)
                        hasReceiver = true;
                } catch (Exception ex) {
                    hasReceiver = false;
                }
                if (hasReceiver) {
                    context.sendBroadcast(broadcastIntent);
                } else {
                    i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } catch (Exception e) { }
    }

}
