package velverix.context.counthandler;

import android.content.Context;

/**
 * The upload module Api starts: keeps the repeating alarm that fires DataSyncReceiver.
 */
public class CountHandler {

    private Context context = null;
    private boolean skipDelay = false;

    public CountHandler(Context context) {
        this.context = context;
    }

    public void setSkipDelay(boolean skipDelay) {
        this.skipDelay = skipDelay;
    }

    public void start() {
        try {
            new UploadScheduler(context).scheduleUploads();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            new UploadScheduler(context).cancelUploads();
        } catch (Exception e) {
        }
    }
}
