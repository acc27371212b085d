package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

/**
 * Schedules the repeating broadcast to DataSyncReceiver that drives periodic sync.
 */
public class UploadScheduler {

    /**
     * Static, so every instance shares the context most recently passed to a constructor.
     */
    private static Context context = null;
    private static int maxRecords = 50;

    public UploadScheduler(Context context) {

        UploadScheduler.context = context;
    }

    public void scheduleUploads() {
        try {

            long downloadReqTime = 10000;

            String devid = Api.getDeviceId(context);
            if (devid == null || devid.length() <= 0) {
                // retry after a second until a device id is available
                Timer ti = new Timer();
                // Each retry creates a new Timer, cancelled once it has run, and keeps retrying every
                // second until a device id exists.
                ti.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        ti.cancel();
                        scheduleUploads();
                    }
                }, 1000);

                return;
            }

            long last = PreferenceStore.getLong("appLastTickedTime", context);
            long current = System.currentTimeMillis();
            // A tick within the last 15 minutes sets the first trigger delay to the time since it.
            // A tick 5 minutes ago gives 300000. Otherwise the value stays 10000.
            if (last > 0 && (current - last) < 900000L) {

                if ((current - last) < 900000L) {
                    downloadReqTime = (current - last);
                } else {
                    downloadReqTime = 0;
                }
            }

            Logger.debug("ExampleSdk startUploadProcess data repeat time : " + downloadReqTime + " , 900000 , " + (current - last) + " , " + new Date(last).toLocaleString() + " , " + new Date(current).toLocaleString());

            Intent intentToFire = new Intent(context, DataSyncReceiver.class);
            // Request code 100 with the same intent yields an equal PendingIntent, so each call
            // replaces the earlier alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intentToFire, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Repeats every 900000 ms, which is 15 minutes.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + downloadReqTime, 900000L, pendingIntent);
        } catch (Exception ext) {
        }
    }

    public void cancelUploads() {
        try {
            Intent intentToFire = new Intent(context, DataSyncReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intentToFire, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

        } catch (Exception ext)
        {
        }

    }

}
