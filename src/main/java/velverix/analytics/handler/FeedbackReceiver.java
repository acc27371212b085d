/*
 * Reads the first stored feedback record and takes its "data" object and its "_id" as the rule id.
 * Both are handed to CampaignDisplay.showSurvey, and when no form is stored nothing is shown.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.CampaignDisplay;

/**
 * Shows the app's stored feedback form (a FEEDBACK campaign kept in EAppFeedbackCmpTbl), a list
 * of questions displayed like a survey.
 */
public class FeedbackReceiver {

	public static void showFeedbackForm(final Context context) {
		try {
			List<CampaignRecord> forms = AnalyticsDatabase.getInstance(context).getRecords(AnalyticsDatabase.TableType.EAppFeedbackCmpTbl, 1, "");
			if (forms == null || forms.size() <= 0) {
				return;
			}
			String content = forms.get(0).getData();
			String ruleId = "";
			// As for other campaigns, only the "data" object goes to the display.
			try {
				// If the text does not parse, the whole stored text is shown with an empty rule
				// id; if only "data" is missing, the id is still kept.
				JSONObject json = new JSONObject(content);
				ruleId = json.getString("_id");
				content = json.getJSONObject("data").toString();
			} catch (Exception e) {

			}
			CampaignDisplay.showSurvey(context, ruleId, content);
		} catch (Exception e) {

		}
	}
}
