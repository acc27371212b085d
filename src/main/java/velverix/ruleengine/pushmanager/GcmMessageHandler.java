/*
 * Dispatches an incoming push payload string to one of three actions. Strings announcing campaign
 * or rule changes trigger a combined sync request. A module-update string forces a native library
 * version check. Any other payload is read as JSON and shown as a notification when its push type
 * is direct. Null or empty payloads do nothing, and every failure is swallowed.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.utility.Logger;
import velverix.context.utility.NotificationHelper;
import velverix.jni.connector.ConnectorManager;

public class GcmMessageHandler  {

    public void handleMessage(String msg, Context context) {

        // Seeds the shared application context only if no other entry point has set it yet.
        if(context != null) {
            try {
                if(ContextApplication.appContext == null)
                    ContextApplication.appContext = context;
            }
            catch (Exception e){}
        }

        boolean gatherRule = false;
        boolean moduleUpdate = false;
        String ruleId = "";

        try
        {
            if(msg != null && !msg.isEmpty())
            {
                Logger.log("GCM handleIntent msg : " + msg);

                // The campaign and module strings are matched ignoring case, while the four
                // prefixes are case-sensitive; for example "#ATRISK#7" sets ruleId to "7" and
                // marks a rule fetch.
                if(msg.equalsIgnoreCase("#CAMPAIGNUPDATE")) {
                    gatherRule = true;
                }
                else if(msg.startsWith("#getallrules#update#")) {
                    ruleId = msg.substring("#getallrules#update#".length());
                    gatherRule = true;
                }
                else if(msg.startsWith("#getallrules#delete#")) {
                    ruleId = msg.substring("#getallrules#delete#".length());
                    gatherRule = true;
                }
                else if(msg.startsWith("#ATRISK#")) {
                    ruleId = msg.substring("#ATRISK#".length());
                    gatherRule = true;
                }
                else if(msg.startsWith("#FUNNEL#")) {
                    ruleId = msg.substring("#FUNNEL#".length());
                    gatherRule = true;
                }
                else if(msg.equalsIgnoreCase("#MODULEUPDATE")) {
                    moduleUpdate = true;
                }

                Logger.log("GCM handleIntent gather Rule : " + gatherRule);

                // Every rule-related string leads to the same combined get request, whatever
                // ruleId was parsed.
                if(gatherRule)
                {
                    DataSyncReceiver.doCombineGetRequest(context);
                }
                else if (moduleUpdate) {
                    ConnectorManager.getInstance(context).forceLibVersionCheck();
                }
                else {
                    try {
                        // Payloads that are not JSON, that lack "pushtype" or "content", or that
                        // carry another push type end here without effect.
                        JSONObject jsonMessage = new JSONObject(msg);
                        String pushType = jsonMessage.getString("pushtype");

                        if(pushType.equalsIgnoreCase("direct")){
                            NotificationHelper helper = new NotificationHelper();
                            helper.showNotification(context, "", jsonMessage.getJSONObject("content").toString(), "", 0);
                        }
                    }
                    catch (Exception ex){ }
                }
            }
        }
        catch (Exception e){}
    }
}
