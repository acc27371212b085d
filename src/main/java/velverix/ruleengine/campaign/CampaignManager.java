/*
 * Decides which stored campaigns (push notifications, in-app messages, rating prompts and surveys)
 * to show after a trigger, and shows them. processCampaign starts one background CampaignTask at a
 * time, guarded by the static sRunning flag that onPostExecute clears. The task's loadCampaigns
 * reads the current device context and the campaign tables, evaluates at-risk and funnel
 * campaigns, refreshes every campaign's counters, then picks push and non-push campaigns under
 * delay, foreground and blocking rules. evaluateCampaign rechecks a rule, downloads any images its
 * payload names, displays the campaign, updates its record, logs events and bumps a per-day
 * display count kept as JSON in a single history row that is written back at the end of the pass.
 * start and runWhenDeviceReady instead hand a forced-rule intent to RuleSyncTask, either at once
 * or after a two-second wait.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AnalyticsConfig;
import velverix.analytics.handler.EventTracker;
import velverix.common.model.types.CampaignTypes.CampaignPushType;
import velverix.common.model.types.VotingTypes;
import velverix.network.http.HttpClient;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.rules.ContextRule;
import velverix.context.utility.CampaignDisplay;
import velverix.context.utility.NotificationHelper;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.UIEeventsHandler;

public class CampaignManager {
    /**
     * Static, so it is shared by every CampaignManager instance: set in processCampaign before a
     * task starts and cleared in onPostExecute, so at most one CampaignTask runs at a time across
     * the process.
     */
    private static boolean sRunning = false;

    /**
     * Used for preferences, the database, HTTP clients, display helpers and event tracking, by
     * both this class and the inner CampaignTask.
     */
    private Context context = null;
    /**
     * Static despite the setter being an instance method, so a value written through any instance
     * is seen by all of them.
     */
    public static boolean sSkipDelay = false;

    public CampaignManager(Context context) {
        this.context = context;
    }

    /**
     * Inner (non-static) class so it can read the outer context and call matchesLastRule,
     * isBlocked and isAppForeground; one instance carries one trigger type from processCampaign
     * into loadCampaigns.
     */
    class CampaignTask extends AsyncTask<Void, Void, Void> {
        private String campaignType = "";

        public CampaignTask(String campaignType) {
            this.campaignType = campaignType;
        }

        /**
         * Returns the minimum gap in milliseconds required between two displays of the same push
         * campaign; loadCampaigns compares it with the time since the record's last display.
         */
        private long getDisplayDelay(ContextRule aRule, CampaignRecord analyticsRecord) {
            long displayDelay = 0;
            try {
                // Only the rule whose id equals the last pushed rule id gets a fallback gap; other
                // rules with no interval may be shown again at once.
                boolean isLastRunRule = matchesLastRule(aRule.getRuleId());
                long diffTime = PreferenceStore.getLong("pushGlobalDiffTime", context);

                // An interval of -1 means the rule sets no interval of its own.
                displayDelay = aRule.getIntervalMillis();
                if (isLastRunRule) {
                    // Example: the rule last pushed, interval -1, preference -1 gives 300000 ms;
                    // the same rule with preference 60000 gives 60000; any other rule with
                    // interval -1 gives 0; an explicit interval such as 120000 is always kept.
                    if (displayDelay == -1) {
                        if (diffTime != -1) {
                            displayDelay = diffTime; //pushGlobalDiffTime
                        } else {
                            displayDelay = 300000L; // five minutes
                        }
                    }
                } else {
                    if (displayDelay == -1) {
                        displayDelay = 0;
                    }
                }
            } catch (Exception e) {

            }

            // If reading the rule or preference throws, whatever value was assigned before the
            // failure is returned, 0 when the interval was never read.
            return displayDelay;
        }

        /**
         * Shows the campaign if it is still eligible and matches the context, and returns the
         * daily count JSON, updated with one more display for today when shown; callers must keep
         * the returned object, because a null countJson is replaced by a new one here.
         */
        private JSONObject evaluateCampaign(ContextRule r, CampaignRecord rec, ContextData data, JSONObject countJson) {


            try {
                int totalShownCount = rec.getShownCount();
                // Both checks are repeated here because at-risk and funnel campaigns reach this
                // method without passing the selection loop in loadCampaigns.
                if (r.isEligibleToShow(r.getType(), context, totalShownCount, countJson) && r.isMatching(data)) {
                    // Each branch below sets shouldShow only when every image its payload names
                    // has been downloaded and decoded; a payload that names no image counts as
                    // downloaded.
                    boolean downloadedImages = false;
                    boolean imagesDownloadRequired = false;

                    boolean shouldShow = false;
                    Bitmap imageBitmap = null;
                    Bitmap secondaryBitmap = null;
                    byte[] gifArr = null;

                    String r_type = r.getType();
                    // The record payload is JSON whose "data" object carries the display content
                    // and image paths.
                    String content = rec.getData();

                    if (r_type.equalsIgnoreCase("PUSH")) {
                        JSONObject msgPayload = null;

                        try {
                            // If the payload does not parse or lacks "data", msgPayload stays
                            // null, no image is fetched and the push is still shown.
                            JSONObject json = new JSONObject(content);
                            msgPayload = json.getJSONObject("data");

                        } catch (Exception e) {

                        }

                        // True until an "ni" path is found, so a push without a small image needs
                        // no download.
                        downloadedImages = true;
                        try {
                            String niPath = "";
                            try {
                                if (msgPayload != null) {
                                    niPath = msgPayload.getString("ni");
                                }
                            } catch (Exception e) {

                            }
                            if (niPath != null && niPath.length() > 0) {
                                downloadedImages = false;
                                //download
                                String urlString = niPath;
                                // Relative paths are joined to the service base URL with its
                                // trailing slash removed, so a path such as /img/a.png joins with
                                // a single slash.
                                if (!urlString.startsWith("http")) {
                                    String baseUrl = "https://api.example/";
                                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                    urlString = baseUrl + urlString;
                                }

                                InputStream urlStream = null;
                                try {
                                    HttpClient client = new HttpClient(context);
                                    urlStream = client.openStream(urlString);
                                    if (urlStream != null) {
                                        // The bitmap is decoded before the status is read; a
                                        // decoded image still counts as failed if the response
                                        // code is not 200.
                                        imageBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                        if (imageBitmap != null) {
                                            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                //No error
                                                downloadedImages = true;
                                            }
                                        }
                                    }
                                    // Also covers a null stream: downloadedImages stays false
                                    // unless the status was 200 and a bitmap was decoded.
                                    if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        downloadedImages = false;
                                    }
                                } catch (Exception exc) {

                                }
                                finally {
                                    // The stream is closed whether or not decoding threw; close
                                    // errors are ignored.
                                    if (urlStream != null) {
                                        try {
                                            urlStream.close();
                                            urlStream = null;
                                        } catch (IOException exio) {

                                        } catch (Exception exio) {

                                        }
                                    }

                                }

                            }
                        } catch(Exception e2) {
                            // Any failure in building the URL or opening the stream leaves the
                            // small image marked as not downloaded.
                            downloadedImages = false;
                        }

                        //download big image
                        boolean downloadedBigImage = true;
                        try {
                            String eniPath = "";
                            try {
                                if (msgPayload != null) {
                                    eniPath = msgPayload.getString("eni");
                                }
                            } catch (Exception e) {

                            }
                            if (eniPath != null && eniPath.length() > 0) {
                                downloadedBigImage = false;
                                //download
                                String bigImageUrl = eniPath;
                                if (!bigImageUrl.startsWith("http")) {
                                    String baseUrl = "https://api.example/";
                                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                    bigImageUrl = baseUrl + bigImageUrl;
                                }

                                InputStream urlStream = null;
                                try {
                                    HttpClient client = new HttpClient(context);

                                    urlStream = client.openStream(bigImageUrl);

                                    if (urlStream != null) {
                                        secondaryBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                        if (secondaryBitmap != null) {
                                            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                //No error
                                                downloadedBigImage = true;
                                            }
                                        }
                                    }
                                    if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        downloadedBigImage = false;
                                    }
                                } catch (Exception exc) {
                                    downloadedBigImage = false;
                                }
                                finally {
                                    if (urlStream != null) {
                                        try {
                                            urlStream.close();
                                            urlStream = null;
                                        } catch (IOException exio) {

                                        } catch (Exception exio) {

                                        }
                                    }
                                }
                            }
                        } catch(Exception e2) {
                            downloadedBigImage = false;
                        }

                        // A push is shown only when both images, where named, succeeded; for
                        // example a payload with "ni" downloaded and no "eni" is shown, while a
                        // failed "eni" suppresses the whole push.
                        if (downloadedImages && downloadedBigImage) {
                            shouldShow = true;
                        }
                    } else if (r_type.equalsIgnoreCase("IN-APP")) {
                        // In-app campaigns choose their images by the "mode" field of the data
                        // object.
                        imagesDownloadRequired = false;
                        downloadedImages = false;
                        JSONObject viewTypeData = null;
                        try {
                            JSONObject json = new JSONObject(content);
                            viewTypeData = json.getJSONObject("data");

                        } catch (Exception e) {

                        }

                        String viewType = "";

                        try {
                            // If viewTypeData is null the exception is swallowed and viewType
                            // stays empty, so no mode matches, shouldShow stays false and nothing
                            // is shown.
                            viewType = viewTypeData.getString("mode");
                        } catch (Exception e) {

                        }

                        // Fullscreen mode downloads the "ni" image; with no "ni" path it is shown
                        // with no image.
                        if (viewType.equalsIgnoreCase("Fullscreen")) {
                            downloadedImages = true;
                            imagesDownloadRequired = true;
                            //Check FullScreen Options
                            try {
                                InputStream urlStream = null;
                                String niPath = "";
                                try {
                                    if (viewTypeData != null) {
                                        niPath = viewTypeData.getString("ni");
                                    }
                                } catch (Exception e) {

                                }
                                if (niPath != null && niPath.length() > 0) {
                                    downloadedImages = false;
                                    //download
                                    String urlString = niPath;
                                    if (!urlString.startsWith("http")) {
                                        String baseUrl = "https://api.example/";
                                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                        urlString = baseUrl + urlString;
                                    }
                                    // Any URL containing ".gif" is fetched with URL.openStream and
                                    // kept as raw bytes for CampaignDisplay instead of being
                                    // decoded, so this path checks no HTTP response code.
                                    if (urlString.contains(".gif")) {
                                        //gif image - kept as raw bytes
                                        URL url = new URL(urlString);
                                        urlStream = url.openStream();

                                        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
                                        // Reads in chunks of up to 65535 bytes until end of
                                        // stream; a read error jumps to the outer catch and leaves
                                        // downloadedImages false.
                                        byte[] buf = new byte[65535];
                                        int len = 0;

                                        while ((len = urlStream.read(buf)) != -1) {
                                            byteArr.write(buf, 0, len);
                                        }

                                        byteArr.flush();
                                        gifArr = byteArr.toByteArray();
                                        if (gifArr != null) {
                                            downloadedImages = true;
                                        }

                                    } else {
                                        //non-gif image
                                        HttpClient client = new HttpClient(context);
                                        // Non-gif fullscreen images follow the same open, decode,
                                        // then check-status steps as the push images.
                                        urlStream = client.openStream(urlString);
                                        if (urlStream != null) {
                                            imageBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                            if (imageBitmap != null) {
                                                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                    //No error
                                                    downloadedImages = true;
                                                }
                                            }
                                        }
                                        if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            downloadedImages = false;
                                        }
                                    }

                                    if (urlStream != null) {
                                        try {
                                            urlStream.close();
                                        } catch (IOException exio) {

                                        } catch (Exception exio) {

                                        }
                                    }
                                }
                            } catch (Exception e2) {

                            }

                            // A fullscreen message is never shown while the app is in the
                            // background; the count JSON is returned unchanged and the record is
                            // not touched.
                            if (!isAppForeground()) {
                                return countJson;
                            }

                            if (downloadedImages && imagesDownloadRequired) {
                                shouldShow = true;
                            }

                        } else if (viewType.equalsIgnoreCase("Mini") || viewType.equalsIgnoreCase("Header") || viewType.equalsIgnoreCase("Footer")) {
                            // Mini, Header and Footer banners use the "ii" image path rather than
                            // "ni".
                            downloadedImages = true;
                            imagesDownloadRequired = true;
                            try {
                                String imgPath = "";
                                InputStream urlStream = null;

                                try {
                                    if (viewTypeData != null) {
                                        imgPath = viewTypeData.getString("ii");
                                    }
                                } catch (Exception e) {

                                }
                                if (imgPath != null && imgPath.length() > 0) {
                                    downloadedImages = false;
                                    //download
                                    String imageUrl = imgPath;
                                    if (!imageUrl.startsWith("http")) {
                                        String baseUrl = "https://api.example/";
                                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                        imageUrl = baseUrl + imageUrl;
                                    }

                                    urlStream = null;
                                    try {

                                        HttpClient client = new HttpClient(context);

                                        urlStream = client.openStream(imageUrl);
                                        if (urlStream != null) {
                                            imageBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                            if (imageBitmap != null) {
                                                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                    //No error
                                                    downloadedImages = true;
                                                }
                                            }
                                        }
                                        if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                            downloadedImages = false;
                                        }
                                    } catch (Exception exc) {

                                    }
                                    finally {
                                        if (urlStream != null) {
                                            try {
                                                urlStream.close();
                                                urlStream = null;
                                            } catch (IOException exio) {

                                            } catch (Exception exio) {

                                            }
                                        }
                                    }

                                }
                            } catch (Exception e2) {
                                // Failure outside the inner download try marks the banner image as
                                // not downloaded.
                                downloadedImages = false;
                            }

                            if (downloadedImages && imagesDownloadRequired) {
                                shouldShow = true;
                            }
                        }

                        // Covers banners and unrecognised modes: nothing is recorded or shown
                        // while the app is in the background.
                        if (!isAppForeground()) {
                            return countJson;
                        }
                    } else if (r_type.equalsIgnoreCase("RATING")) {
                        // Rating prompts download the "di" image into imageBitmap and the "ai"
                        // icon into secondaryBitmap; each counts as done when its path is absent.
                        downloadedImages = true;
                        JSONObject msgPayload = null;

                        try {
                            JSONObject json = new JSONObject(content);
                            msgPayload = json.getJSONObject("data");

                        } catch (Exception e) {

                        }

                        try {
                            String diPath = "";
                            try {
                                if (msgPayload != null) {
                                    diPath = msgPayload.getString("di");
                                }
                            } catch (Exception e) {

                            }
                            if (diPath != null && diPath.length() > 0) {
                                downloadedImages = false;
                                //download
                                String imageUrl = diPath;
                                if (!imageUrl.startsWith("http")) {
                                    String baseUrl = "https://api.example/";
                                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                    imageUrl = baseUrl + imageUrl;
                                }
                                InputStream urlStream = null;
                                try {

                                    HttpClient client = new HttpClient(context);

                                    urlStream = client.openStream(imageUrl);

                                    if (urlStream != null) {
                                        imageBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                        if (imageBitmap != null) {
                                            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                //No error
                                                downloadedImages = true;
                                            }
                                        }
                                    }

                                    if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        downloadedImages = false;
                                    }
                                } catch (Exception exc) {

                                }
                                finally {
                                    if (urlStream != null) {
                                        try {
                                            urlStream.close();
                                            urlStream = null;
                                        } catch (IOException exio) {

                                        } catch (Exception exio) {

                                        }
                                    }
                                }

                            }
                        } catch(Exception e2) {
                            downloadedImages = false;
                        }

                        //download icon image - ai
                        boolean downloadedIcon = true;
                        try {
                            String aiPath = "";
                            try {
                                if (msgPayload != null) {
                                    aiPath = msgPayload.getString("ai");
                                }
                            } catch (Exception e) {

                            }
                            if (aiPath != null && aiPath.length() > 0) {
                                downloadedIcon = false;
                                //download
                                String iconUrl = aiPath;
                                if (!iconUrl.startsWith("http")) {
                                    String baseUrl = "https://api.example/";
                                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                                    iconUrl = baseUrl + iconUrl;
                                }

                                InputStream urlStream = null;
                                try {
                                    HttpClient client = new HttpClient(context);

                                    urlStream = client.openStream(iconUrl);

                                    if (urlStream != null) {
                                        secondaryBitmap = BitmapFactory.decodeStream(urlStream, null, null);
                                        if (secondaryBitmap != null) {
                                            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                //No error
                                                downloadedIcon = true;
                                            }
                                        }
                                    }

                                    if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        downloadedIcon = false;
                                    }
                                } catch (Exception exc) {

                                }
                                finally {
                                    if (urlStream != null) {
                                        try {
                                            urlStream.close();
                                            urlStream = null;
                                        } catch (IOException exio) {

                                        } catch (Exception exio) {

                                        }
                                    }
                                }

                            }
                        } catch(Exception e2) {
                            downloadedIcon = false;
                        }
                        // Downloads happen before this foreground check, so a rating prompt whose
                        // app went to the background during the downloads is dropped.
                        if (!isAppForeground()) {
                            return countJson;
                        }
                        // Example: "di" decoded with status 200 but "ai" answered 404 leaves
                        // downloadedIcon false, and the prompt is not shown.
                        if (downloadedImages && downloadedIcon) {
                            shouldShow = true;
                        }
                    } else if (r_type.equalsIgnoreCase("SURVEY")) {
                        // Surveys need no images; they are shown whenever the app is in the
                        // foreground.
                        if (!isAppForeground()) {
                            return countJson;
                        }
                        shouldShow = true;
                    }

                    if (shouldShow) {
                        // Non-push displays raise inAppShownCount, which makes isBlocked true and
                        // stops further non-push campaigns in loadCampaigns; push displays are
                        // counted by foreground state and remember the rule id that
                        // matchesLastRule and getDisplayDelay use.
                        if (!r.getType().equalsIgnoreCase("PUSH")) {
                            AnalyticsConfig.inAppShownCount +=1;
                        } else {
                            if (isAppForeground()) {
                                AnalyticsConfig.foregroundPushCount += 1;
                            } else {
                                AnalyticsConfig.backgroundPushCount += 1;
                            }
                            AnalyticsConfig.lastPushRuleId = r.getRuleId();
                        }

                        AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
                        boolean sendCampaignReceived = false;
                        // The record keeps the display time used by the push delay check and the
                        // total shown count passed to isEligibleToShow.
                        rec.setLastDisplayTime(System.currentTimeMillis());
                        rec.setShownCount(totalShownCount + 1);
                        // The push flag is only raised from 0 to 1, never reset here.
                        if (r.getType().equalsIgnoreCase("PUSH") && rec.getPushFlag() == 0) {
                            rec.setPushFlag(1);
                        }


                        // The received flag makes the "received" event fire only on the first
                        // display of a campaign, while "viewed" fires on every display.
                        if (rec.getReceivedFlag() <= 0) {
                            sendCampaignReceived = true;
                            rec.setReceivedFlag(1);
                        }
                        // Persisted before the event tracking and display calls below.
                        db.update(rec); //store rec

                        //update global count for today
                        Date current = new Date();
                        // Today's key is the epoch milliseconds of local midnight; for example any
                        // display on a given day, at 09:00 or 23:59, uses the same key.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(current);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        final Date startOfDay = cal.getTime();
                        int dayCount = 0;

                        if (countJson == null) {
                            countJson = new JSONObject();
                        }

                        try {
                            String dayKey = "" + startOfDay.getTime();
                            // A missing key makes getInt throw, leaving dayCount at 0, so the
                            // first display of the day stores 1 and a stored 2 becomes 3.
                            dayCount = countJson.getInt(dayKey);

                        } catch (Exception e) {

                        }

                        try {
                            String dayKey = "" + startOfDay.getTime();
                            countJson.put(dayKey, dayCount + 1);
                        } catch (Exception e) {

                        }

                        //Add display event
                        String ruleId = "";
                        // Falls back to the whole payload when it cannot be parsed; ruleId then
                        // stays empty for the events and the display call.
                        String rec_content = content;

                        try {
                            JSONObject json = new JSONObject(content);
                            JSONObject dataJson = json.getJSONObject("data");
                            // On success the display helpers receive only the "data" object and
                            // ruleId comes from the payload's "_id".
                            rec_content = dataJson.toString();
                            ruleId = json.getString("_id");
                        } catch (Exception e) {

                        }

                        if (sendCampaignReceived) {
                            EventTracker.trackCampaignEvent(CampaignPushType.CmpTypeReceived.getValue() ,ruleId, null,context);
                        }
                        EventTracker.trackCampaignEvent(CampaignPushType.CmpTypeViewed.getValue() ,ruleId, null,context);

                        if (r_type.equalsIgnoreCase("PUSH")) {
                            NotificationHelper nHelper = new NotificationHelper();
                            nHelper.showNotification(context,ruleId,rec_content,imageBitmap,secondaryBitmap);

                        } else if (r_type.equalsIgnoreCase("IN-APP")) {

                            String viewType = "";
                            try {

                                // The mode is read again from the "data" JSON, the same object the
                                // earlier branch read it from.
                                JSONObject rec_content_json = new JSONObject(rec_content);

                                viewType = rec_content_json.getString("mode");

                            } catch (Exception e) {

                            }
                            //Check Fullscreen or Mini
                            if (viewType.equalsIgnoreCase("Fullscreen")) {
                                // secondaryBitmap is set only in the push and rating branches, so
                                // it is null here; gifArr is non-null only for a ".gif" fullscreen
                                // image.
                                CampaignDisplay.showFullscreen(context,ruleId,rec_content,imageBitmap,secondaryBitmap,gifArr);
                            } else if (viewType.equalsIgnoreCase("Mini") || viewType.equalsIgnoreCase("Header") || viewType.equalsIgnoreCase("Footer")) {
                                // The banner kind (Mini, Header or Footer) is passed on so the
                                // helper can place it.
                                CampaignDisplay.showBanner(context,viewType,ruleId,rec_content,imageBitmap,secondaryBitmap);
                            }

                        } else if (r_type.equalsIgnoreCase("RATING")) {
                            CampaignDisplay.showRating(context,ruleId,rec_content,imageBitmap,secondaryBitmap);

                        } else if (r_type.equalsIgnoreCase("SURVEY")) {
                            CampaignDisplay.showSurvey(context,ruleId,rec_content);
                        }

                    }
                }
            } catch (Exception ex) {

            }

            return countJson;
        }

        /**
         * One full pass for a trigger type: load context and daily counts, evaluate at-risk and
         * funnel campaigns, refresh every campaign's counters, pick and show campaigns, then save
         * the daily counts.
         */
        private void loadCampaigns(String forInterest) {

            try {
                // A single context snapshot is shared by every rule match and counter update in
                // this pass.
                ContextData data = new ContextSdk(context).getCurrentContext();

                boolean matchWho = false; // user information
                boolean matchWhat = false; //behavior
                boolean matchWhere = false; //location
                boolean matchTime = false;
                // The trigger type enables which condition categories can qualify a rule; only
                // EVENTS enables behaviour conditions, and a type matching none of these leaves
                // every flag false, so the main loop below shows no campaign and only at-risk and
                // funnel campaigns are evaluated.
                if (VotingTypes.VoteType.LOCATION.toString().equals(forInterest)) {
                    matchWhere = true;
                    matchWho = true;
                    matchTime = true;
                } else if (VotingTypes.VoteType.TIME.toString().equals(forInterest)) {
                    matchTime = true; //we handle time condition by default
                    matchWhere = true; //we will check location for all other event also
                    matchWho = true; //check userinfo
                } else if (VotingTypes.VoteType.INTEREST.toString().equals(forInterest)) {
                    matchWhere = true; //we will check location for all other event also
                    matchWho = true; //check userinfo
                    matchTime = true; //we handle time condition by default
                } else if (VotingTypes.VoteType.EVENTS.toString().equals(forInterest)) {
                    matchWhere = true; //we will check location for all other event also
                    matchWhat = true;
                    matchWho = true; //check userinfo
                    matchTime = true; //we handle time condition by default
                } else if (VotingTypes.VoteType.VARIABLES.toString().equals(forInterest)) {
                    matchWhere = true; //we will check location for all other event also
                    matchWho = true; //check userinfo
                    matchTime = true; //we handle time condition by default
                }

                JSONObject countJson = null;
                AnalyticsDatabase db = AnalyticsDatabase.getInstance(context);
                // The first history row holds the per-day display counts as JSON; an empty or
                // unparsable value leaves countJson null until evaluateCampaign creates one.
                List<CampaignRecord> data_rec = db.getRecords(AnalyticsDatabase.TableType.ECampaignHistoryTbl, 0, "");

                if (data_rec != null && data_rec.size() > 0) {
                    CampaignRecord tmpRec = data_rec.get(0);
                    String dataStr = tmpRec.getData();

                    if (dataStr != null && dataStr.length() > 0) {
                        try {
                            countJson = new JSONObject(dataStr);
                        } catch (Exception e) {

                        }
                    }

                } else {
                    //Create and store
                    CampaignRecord tmpRec = new CampaignRecord();
                    // Creates the history row with empty data so the save at the end of the pass
                    // finds a row to update.
                    tmpRec.setTableName(AnalyticsDatabase.TableType.ECampaignHistoryTbl.toString());
                    tmpRec.setData("");
                    db.insert(tmpRec);
                }

                List<CampaignRecord> atRiskCampaigns = null, pushCampaigns, allCampaigns, funnelCampaigns = null;
                // The push table is used only for its size, deciding whether holding back the last
                // pushed rule makes sense.
                pushCampaigns = db.getRecords(AnalyticsDatabase.TableType.EAppPushCmpTbl, 0, ""); //get campaigns which has push rules
                atRiskCampaigns = db.getRecords(AnalyticsDatabase.TableType.EAppAtRiskCmpTbl, 0, "");
                funnelCampaigns = db.getRecords(AnalyticsDatabase.TableType.EAppFunnelCmpTbl, 0, ""); //get campaigns which has funnel rules
                allCampaigns = db.getAllCampaigns();

                //Go through at-risk rules
                if (atRiskCampaigns != null && atRiskCampaigns.size() > 0) {
                    // At-risk campaigns are evaluated first and go through no delay, blocking or
                    // push-rotation checks; evaluateCampaign still applies eligibility, matching
                    // and foreground rules.
                    for (CampaignRecord rec : atRiskCampaigns) {
                        String campStr = rec.getData();
                        ContextRule riskCampRule = new ContextRule(campStr);

                        countJson = evaluateCampaign(riskCampRule, rec, data, countJson);
                    }
                }

                //Go through funnel rules
                if (funnelCampaigns != null && funnelCampaigns.size() > 0) {
                    for (CampaignRecord rec : funnelCampaigns) {
                        String campStr = rec.getData();
                        ContextRule funnelRule = new ContextRule(campStr);

                        // The count JSON is threaded through each call so that daily limits seen
                        // by later campaigns include displays made earlier in this pass.
                        countJson = evaluateCampaign(funnelRule, rec, data, countJson);
                    }
                }

                for (CampaignRecord rec : allCampaigns) {
                    String campaignStr = rec.getData();
                    ContextRule r = new ContextRule(campaignStr);
                    // Counters are updated from the current context for every campaign, eligible
                    // or not, and written back to the record and the database.
                    r.updateCountersForEvent(data);
                    // The record's data is replaced in memory too, so the selection loop below
                    // parses the updated rule.
                    rec.setData(r.getRawJson().toString());

                    //also update the value in db
                    db.update(rec);
                }

                //Now pick next rule
                CampaignRecord pushRule = null;
                boolean fromLastRule = false;
                for (CampaignRecord rec : allCampaigns) {
                    String campaignStr = rec.getData();

                    ContextRule r = new ContextRule(campaignStr);

                    // Shown count and today's counts feed the rule's own eligibility check;
                    // matching uses the context snapshot.
                    boolean isEligible = r.isEligibleToShow(r.getType(), context, rec.getShownCount(), countJson);
                    boolean isValid = r.isMatching(data);
                    if (isEligible && isValid) {
                        boolean replaceRule = false;
                        if (r.getType().equalsIgnoreCase("PUSH")) {
                            //handle cond specially since we might have more than one push campaigns
                            //we have identified a push rule which is valid to send
                            boolean isValidDelay = true;

                            // Push campaigns must wait out the display gap; for example with a gap
                            // of 300000 ms, a record last shown 200000 ms ago is skipped, one
                            // shown 300000 ms or more ago passes, and one never shown (time 0 or
                            // less) always passes.
                            long displayDelay = getDisplayDelay(r, rec);

                            long lastDisplayTime = rec.getLastDisplayTime();
                            long curTimeStamp = System.currentTimeMillis();
                            if (lastDisplayTime <= 0) {
                                isValidDelay = true;
                            } else if (curTimeStamp - lastDisplayTime >= displayDelay) {
                                isValidDelay = true;
                            } else if (curTimeStamp - lastDisplayTime < displayDelay) {
                                isValidDelay = false;
                            }

                            if (!isValidDelay) {

                                continue;
                            }
                        } else {
                            //a non push rule, only one rule can be shown at a time
                            boolean isInFront = isAppForeground();
                            boolean isBlocked = isBlocked();

                            if (!isInFront) {
                                continue;
                            }
                            if (isBlocked) {

                                continue;
                            }
                        }

                        ContextRule thisRule = r;
                        // Copies the tag and last shown time stored on the record into the freshly
                        // parsed rule before it is checked and shown.
                        thisRule.setTag(rec.getTag());
                        thisRule.setLastShownTime(rec.getLastShownTime());
                        //now match pushRule with all variables

                        boolean hasWhoCond = false;
                        boolean hasWhatCond = false;
                        boolean hasWhereCond = false;
                        boolean hasTimeCond = false;
                        // A rule can only count conditions of the categories the trigger enabled.
                        if (matchWho) {
                            hasWhoCond = thisRule.hasWhoConditions(); // has user cond
                        }
                        if (matchWhat) {
                            hasWhatCond = thisRule.hasWhatConditions(); // has behavior cond
                        }
                        if (matchWhere) {
                            hasWhereCond = thisRule.hasWhereConditions();// has location cond
                        }
                        if (matchTime) {
                            hasTimeCond = thisRule.hasSchedule();// has time cond
                        }

                        boolean showRule = false;

                        // A rule with no condition in any enabled category is not shown; for
                        // example, on a TIME trigger a rule whose only conditions are behavioural
                        // is skipped, because matchWhat is false.
                        if (!hasTimeCond && !hasWhereCond && !hasWhoCond && !hasWhatCond) {
                            showRule = false;
                        } else {
                            showRule = true;
                        }

                        // Expiry overrides every condition check.
                        if (thisRule.isExpired()) {
                            showRule = false;
                        }

                        if (showRule) {
                            if (thisRule.getType().equalsIgnoreCase("PUSH")) {
                                // Rotation between push campaigns: with hasLastRule false as
                                // shown, this block always runs for push rules. Example with
                                // pushes A (last pushed) then B and more than one push campaign: A
                                // is held in pushRule and skipped, then B falls through to
                                // evaluation and clears pushRule, so B is shown instead of A
                                // repeating.
                                if (!hasLastRule()) {
                                    if (matchesLastRule(thisRule.getRuleId()) && pushCampaigns.size() > 1 && pushRule == null) {
                                        pushRule = rec;
                                        fromLastRule = true;
                                        continue;
                                    } else {
                                        if (!fromLastRule && pushRule == null) {
                                            // The first push candidate is taken and evaluated
                                            // straight away below, so pushRule is non-null only
                                            // between here and the reset after evaluation.
                                            pushRule = rec;
                                        } else if (matchesLastRule(thisRule.getRuleId()) && pushRule != null) {
                                            fromLastRule = true;
                                            continue;
                                        } else if (pushRule != null && !fromLastRule) {
                                            continue;
                                        }
                                    }
                                }
                            }

                            // Evaluates the rule with the tag and last shown time copied from the
                            // record.
                            countJson = evaluateCampaign(thisRule, rec, data, countJson);

                            if (r.getType().equalsIgnoreCase("PUSH")) {
                                // Clears the candidate after evaluation so the next eligible push
                                // rule can be taken in turn.
                                pushRule = null; //for one push campaign
                            }
                        }


                    }
                }
                //push rule

                if (pushRule != null) {
                    // A held last-pushed rule that no other push displaced is evaluated after the
                    // loop, parsed again from its record.
                    String campaignStr = pushRule.getData();
                    ContextRule thisRule = new ContextRule(campaignStr);
                    countJson = evaluateCampaign(thisRule, pushRule, data, countJson);
                }

                // The history row is read again so that a row inserted at the start of this pass
                // is found; countJson is stored only when a display or an earlier save produced
                // one.
                data_rec = db.getRecords(AnalyticsDatabase.TableType.ECampaignHistoryTbl, 0, "");
                if (data_rec != null && data_rec.size() > 0) {
                    CampaignRecord tmpRec = data_rec.get(0);

                    if (tmpRec != null && countJson != null) {
                        tmpRec.setData(countJson.toString());
                    }

                    db.update(tmpRec);
                }

                // Runs only when the pass reaches its end without an exception.
                TimeTickReceiver.setupTimeTickReceiver(context, false);

            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are swallowed so the task always finishes and onPostExecute clears
                // the running flag.
                loadCampaigns(campaignType);
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the main thread after the background pass, releasing the guard in
            // processCampaign; until then further triggers are dropped, not queued.
            sRunning = false;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Case-insensitive match against the id of the last displayed push rule; returns false while
     * no push has been recorded.
     */
    private boolean matchesLastRule(String ruleId) {
        boolean matchesLastRule = false;

        try {
            if (AnalyticsConfig.lastPushRuleId != null && AnalyticsConfig.lastPushRuleId.length() > 0) {
                if (AnalyticsConfig.lastPushRuleId.equalsIgnoreCase(ruleId)) {
                    matchesLastRule = true;
                }
            }
        } catch (Exception e) {

        }

        return matchesLastRule;
    }

    private void runForcedRule() {
        try {
            // A forced sync request with empty rule id and action, handed to RuleSyncTask.
            Intent intent = new Intent();
            intent.putExtra("RuleId", "");
            intent.putExtra("RuleAction", "");
            intent.putExtra("Forced", "true");

            RuleSyncTask task = new RuleSyncTask(intent, context);
            // On Honeycomb and later, AsyncTask runs tasks serially by default, so the thread pool
            // executor is used to run this task in parallel with other tasks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception e) {

        }
    }

    // blocked while a campaign is visible, the app is in background or an in-app campaign was already shown
    private boolean isBlocked() {
        boolean b = false;

        try {
            // Any one condition blocks; the checks read shared static flags kept by the UI events
            // handler and AnalyticsConfig.
            if (UIEeventsHandler.isCmpgVisible || !AnalyticsConfig.appInForeground || AnalyticsConfig.inAppShownCount > 0) {
                b = true;
            }
        } catch (Exception e) {

        }

        return b;
    }

    private boolean isAppForeground() {
        // Reads the shared foreground flag, so the answer can change while a task is running.
        return AnalyticsConfig.appInForeground;
    }

    // always false: no time check is done on the last rule yet
    private boolean hasLastRule() {
        boolean hasLastRule  = false;
        try {
            if (AnalyticsConfig.lastPushRuleId != null && AnalyticsConfig.lastPushRuleId.length() > 0) {
            }
        } catch (Exception e) {

        }

        return hasLastRule;
    }


    /**
     * Entry point that checks the device id and triggers a forced rule sync; failures are ignored.
     */
    public void start() {
        try {
            runWhenDeviceReady();
        } catch (Exception e) {

        }
    }

    public void onStop() {

    }

    /**
     * Starts a pass for the given trigger type unless one is already running; a call made while a
     * task runs is ignored rather than queued.
     */
    public void processCampaign(String forInterestType) {
        try {
            if (!sRunning) {

                // Set before the task starts, so a second call arriving before the task begins is
                // also rejected.
                sRunning = true;

                CampaignTask task = new CampaignTask(forInterestType);
                // Same executor choice as runForcedRule, so campaign passes do not wait behind
                // other serial AsyncTasks.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        } catch (Exception e) {

        }
    }

    public void setSkipDelay(boolean skipDelay) {
        // Writes the static field, so the value applies to every instance.
        this.sSkipDelay = skipDelay;
    }

    public void runWhenDeviceReady() {
        //check if we have device picked
        try {
            // With a device id already known, the forced rule sync runs at once.
            String deviceId = Api.getDeviceId(context);
            if (deviceId != null && deviceId.length() > 0) {
                //Okay we have device-id, lets check for campaigns
                runForcedRule();
            } else {
                //lets wait for some time
                Timer timer = new Timer();

                // Without an id the sync is tried exactly once more after 2000 ms on a Timer
                // thread, without rechecking the id; the Timer is not kept or cancelled here.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        //CheckForCampaigns
                        runForcedRule();
                    }
                }, 2000);

            }
        } catch (Exception e) {

        }
    }
}
