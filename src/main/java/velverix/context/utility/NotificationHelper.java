/*
 * Builds and posts one campaign notification from its JSON content, either with downloaded images
 * or with a caller-given tag and id. Both public entry points go through post, which picks the id
 * and derives a block of request codes from it. It then wraps the tap, the dismissal and each
 * button in a broadcast to UIEeventsHandler that carries the rule id, the notification id and the
 * action extras. Ids come from a shared counter when the caller gives none. Any failure while
 * parsing or posting is caught inside post, so a bad payload posts nothing and throws nothing.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.common.model.types.CampaignTypes.CampaignPushType;

/**
 * Posts a push campaign as a notification. The content JSON is the campaign's "data" object:
 * "nt" title (default: the app's label), "nm" text, "rfor" / "exturl" / "extty" what a tap does
 * (see NotificationClickHandler), "btns" up to three buttons {"txt", "rfor", "exturl", "extty"}.
 * Its images ("ni" icon, "eni" big picture) arrive already decoded.
 * Every PendingIntent is a broadcast to UIEeventsHandler.
 */
public class NotificationHelper {

    /**
     * Seeded from the current second modulo 1,000,000, so ids after a restart rarely begin where
     * the previous process stopped. Only nextId changes it, and it does so under the class lock.
     */
    private static int sLastId = (int) ((System.currentTimeMillis() / 1000) % 1000000);

    /** A campaign notification with its downloaded images (either may be null). */
    public void showNotification(Context ctx, String ruleId, String contentJson, Bitmap icon, Bitmap bigPicture) {
        post(ctx, ruleId, contentJson, icon, bigPicture, null, 0);
    }

    /**
     * A notification without images (direct push). tag and notifId are the NotificationManager
     * tag ("" for none) and id (0 for a new one).
     */
    public void showNotification(Context ctx, String ruleId, String contentJson, String tag, int notifId) {
        post(ctx, ruleId, contentJson, null, null, tag, notifId);
    }

    private static synchronized int nextId() {
        // Keeps ids in the range 1 to 1,000,000, so an id is never 0. From 999,999 the next id is
        // 1,000,000, and from 1,000,000 it wraps to 1,000,000 % 1,000,000 + 1 = 1.
        sLastId = sLastId % 1000000 + 1;
        return sLastId;
    }

    private void post(Context ctx, String ruleId, String contentJson, Bitmap icon, Bitmap bigPicture, String tag, int notifId) {
        try {
            JSONObject data = new JSONObject(contentJson);
            // A positive notifId reuses that id, so posting again replaces the earlier
            // notification with the same tag; 0 or a negative value draws a new id. Example: id 7
            // gives base 56, so the tap uses 56, the delete uses 57 and the buttons use 58 to 60.
            int id = notifId > 0 ? notifId : nextId();
            // Request codes base*8 + 0..4 keep content, delete and button intents apart, also
            // from those of other notifications.
            int base = (id % 100000000) * 8;

            // Because optString defaults to "", a missing "nt" and an empty one both fall back to
            // the app label.
            String title = data.optString("nt", "");
            if (title.isEmpty())
                title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
            String text = data.optString("nm", "");
            // A notification needs a small icon, so an app whose icon resource is 0 uses the
            // platform info icon instead.
            int smallIcon = ctx.getApplicationInfo().icon;
            if (smallIcon == 0)
                smallIcon = android.R.drawable.ic_dialog_info;

            // The tap intent carries the body-level action fields. Buttons build their own intents
            // below, each with its own action fields and a ButtonId.
            Intent click = handlerIntent(ctx, "ClickHandle", ruleId, id);
            click.putExtra("RFor", data.optString("rfor", ""));
            click.putExtra("ExtUrl", data.optString("exturl", ""));
            click.putExtra("ExtTy", data.optString("extty", ""));

            Notification.Builder b = new Notification.Builder(ctx)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(pending(ctx, base, click))
                    .setDeleteIntent(pending(ctx, base + 1, handlerIntent(ctx, "DeleteHandle", ruleId, id)));
            if (icon != null)
                b.setLargeIcon(icon);
            // A big picture takes precedence and shows the text as its summary. Without one,
            // non-empty text gets the expanded text style, and empty text keeps the default style.
            if (bigPicture != null)
                b.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setSummaryText(text));
            else if (!text.isEmpty())
                b.setStyle(new Notification.BigTextStyle().bigText(text));

            JSONArray btns = data.optJSONArray("btns");
            // At most three buttons are added, on request codes base+2 to base+4. Extra entries
            // are ignored and a missing "btns" adds none. A non-object entry makes getJSONObject
            // throw, which ends post before notify.
            for (int i = 0; btns != null && i < btns.length() && i < 3; i++) {
                JSONObject btn = btns.getJSONObject(i);
                String txt = btn.optString("txt", "");
                Intent bi = handlerIntent(ctx, "ClickHandle", ruleId, id);
                // Buttons are numbered from Btn1's value, so the second button sends that value
                // plus 1.
                bi.putExtra("ButtonId", CampaignPushType.CmpPushTypeBtn1.getValue() + i);
                bi.putExtra("ButtonTxt", txt);
                bi.putExtra("RFor", btn.optString("rfor", ""));
                bi.putExtra("ExtUrl", btn.optString("exturl", ""));
                bi.putExtra("ExtTy", btn.optString("extty", ""));
                b.addAction(0, txt, pending(ctx, base + 2 + i, bi));
            }

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty tag is passed as null, so "" and null address the same notification slot.
            nm.notify(tag == null || tag.isEmpty() ? null : tag, id, b.build());
            Logger.log("Notification posted : " + ruleId + " id " + id);
        } catch (Exception e) {
        }
    }

    private static Intent handlerIntent(Context ctx, String forVal, String ruleId, int id) {
        Intent i = new Intent(ctx, UIEeventsHandler.class);
        i.putExtra("For", forVal);
        i.putExtra("RuleId", ruleId);
        i.putExtra("NotifId", id);
        return i;
    }

    private static PendingIntent pending(Context ctx, int requestCode, Intent i) {
        // PendingIntents are matched by intent and request code but not by extras. Distinct codes
        // therefore keep the tap, delete and button intents from merging into one.
        // FLAG_UPDATE_CURRENT then replaces the extras of a matching earlier PendingIntent, and on
        // API 23+ the result is also immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, requestCode, i, flags);
    }
}
