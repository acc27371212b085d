/*
 * Takes a GCM message from the listener service callback, from a caller-supplied context, or from
 * a raw receive intent. It restores SDK state and passes the "message" text to GcmMessageHandler.
 * Each entry point swallows its own failures.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import velverix.activitysdk.Api;
import velverix.context.utility.Logger;

// Receives GCM messages and hands them to GcmMessageHandler
public class SdkGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        // Starts empty so that a bundle without a readable message still reaches the handler,
        // which ignores empty or null text.
        String msg = "";
        try
        {
            msg = bundle.getString("message");
        }
        catch (Exception e){}

        try {
            // Kept in its own try block so that a failure here does not stop the message from
            // being handled.
            Api.handlePhoneRestartState(getApplicationContext());
        }
        catch (Exception e){}

        try
        {
            Logger.log("GCM message received : " + from + " , " + msg);

            GcmMessageHandler messageHandler = new GcmMessageHandler();
            messageHandler.handleMessage(msg, getApplicationContext());

        }
        catch (Exception e){}
    }

    /**
     * Unlike the service callback, a null bundle here skips the handler entirely, because reading
     * the message throws inside the try block.
     */
    public void onMessageReceived(String from, Bundle bundle, final Context context) {

        try {
            Api.handlePhoneRestartState(context);
        }
        catch (Exception e){}

        try
        {
            String msg = bundle.getString("message");

            Logger.log("GCM message received with context: " + from + " , " + msg);

            GcmMessageHandler messageHandler = new GcmMessageHandler();

            messageHandler.handleMessage(msg, context);

        }
        catch (Exception e){}

    }

    public void onReceive(final Context context, Intent intent) {
        try {
            Api.handlePhoneRestartState(context);
        }
        catch (Exception e){}

        try {
            Logger.log("GCM message onReceive : " + intent.getAction());

            // Only the GCM receive action is handled; other actions are only logged, and an intent
            // without an action ends in the swallowed exception.
            if( intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
                Bundle extras = intent.getExtras();
                String from = extras.getString("from");
                String msg = extras.getString("message");

                Logger.log("GCM message onReceive : " + from + " , " + msg);

                GcmMessageHandler messageHandler = new GcmMessageHandler();
                messageHandler.handleMessage(msg, context);
            }
        }
        catch (Exception e){}
    }

}
