/*
 * Table-driven tests of ContextRule: each row is a small rule written as JSON with single quotes,
 * turned into double quotes, and checked against one fixed ContextData, DEVICE. check splits a row
 * at its last space into a condition and the expected boolean, wraps the condition in an aud group
 * and calls the who, what or where method; the row is the assertion message, so a failure names
 * it. The remaining tests cover schedules, show limits from counts and dates, expiry and interval
 * units.
 */
package velverix.context.rules;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import velverix.TestSupport;
import velverix.activitysdk.ContextData;
import velverix.analytics.handler.AnalyticsConfig;

/**
 * Job 19: ContextRule's conditions and limits, a row a branch (' for "). DEVICE: a Pixel 8 at home in
 * DE, roaming on wifi, tsd 95 s, sc 12, fs 1 h and ls 3 h ago, _plan gold, event purchase {price, sku}.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextRuleTest {

    /**
     * Epoch seconds, the unit of the fs and ls fields: fs is 3600 s and ls 10800 s before NOW.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final ContextData DEVICE = data("purchase", "home", "{'country':'DE'}");

    private static ContextRule rule(String json) {
        // Every single quote becomes a double quote, so no value in a row can contain an
        // apostrophe.
        return new ContextRule(json.replace('\'', '"'));
    }

    private static ContextData data(String event, String place, String geo) {
        return new ContextData(event, "{\"price\":12,\"sku\":\"a-1\"}", place, TestSupport.json(geo.replace('\'', '"')),
                true, "wifi", TestSupport.json("{\"model\":\"Pixel 8\"}"), TestSupport.json("{\"tsd\":95,\"sc\":12,\"fs\":"
                + (NOW - 3600) + ",\"ls\":" + (NOW - 10800) + "}"), "", new HashMap<>(Map.of("_plan", "gold")));
    }

    /** "operand|operator|value|category" as a condition object. */
    private static String c(String spec) {
        String[] p = spec.split("\\|");
        // The value goes in unquoted, so the spec itself writes strings, numbers, booleans or
        // arrays as JSON.
        return "{'operand':'" + p[0] + "','operator':'" + p[1] + "','value':" + p[2] + ",'category':'" + p[3] + "'}";
    }

    private static ContextRule aud(String group, String conditions) {
        return rule("{'aud':{'" + group + "':[" + conditions + "]}}");
    }

    /** Rows "condition expected": whether DEVICE meets the conditions of the group. */
    private static void check(String group, String... rows) {
        for (String row : rows) {
            // Splitting at the last space keeps spaces inside the condition, as in 'pixel 8', with
            // the condition.
            int cut = row.lastIndexOf(' ');
            // Rows that start with a brace are whole condition objects; the rest use the compact
            // spec expanded by c.
            String cond = row.startsWith("{") ? row.substring(0, cut) : c(row.substring(0, cut));
            ContextRule r = aud(group, cond);
            boolean met = group.equals("who") ? r.matchesWhoConditions(DEVICE)
                    : group.equals("what") ? r.matchesWhatConditions(DEVICE) : r.matchesWhereConditions(DEVICE);
            assertEquals(row, Boolean.valueOf(row.substring(cut + 1)), met);
        }
    }

    @Test
    public void whoConditionsReadDeviceProfileVariablesAndRisk() {
        // Comparisons ignore case: 'pixel 8' equals the model Pixel 8, and 'GOLD' matches the
        // custom variable _plan, which the operand names as plan without the underscore.
        check("who", "model|eq|'pixel 8'|Device true", "model|ne|'Pixel 8'|Device false",
                "model|in|['iPhone','Pixel 8']|Device true", "model|nin|['Pixel 8']|Device false", "carrier|eq|'x'|Device false",
                "sc|lt|20|App Usage true", "tsd|gt|2|App Usage false", // tsd in seconds, the value in minutes
                "tsd|eq|'95'|App Usage false", "fs|days|1|App Usage true", "ls|hours|2|App Usage true",
                "ls|minutes|240|App Usage false", "plan|eq|'GOLD'|Custom Vars true", "atrisk|eq|'True'|User true");
        // Every condition in a group must hold: the model matches, but sc 12 is not above 20.
        assertEquals(false, aud("who", c("model|eq|'Pixel 8'|Device") + "," + c("sc|gt|20|App Usage")).matchesWhoConditions(DEVICE));
    }

    @Test
    public void whatConditionsCountEventsAndCheckTheirData() throws Exception {
        // add_to_cart is put among the pending keys, which the old-form rows read.
        AnalyticsConfig.analyticsKeys = new JSONArray("[{\"key\":\"add_to_cart\"}]");
        // q is a condition on the current event, purchase; p adds process and cstate to it.
        String q = "{'operand':'purchase','operator':'eq','value':true", p = q + ",'process':true,'cstate':true";
        check("what", "{'operand':'add_to_cart','operator':'eq','value':true} true", // old form: a pending event
                "{'operand':'add_to_cart','operator':'eq','value':false} false",
                q + ",'process':false} true",
                p + ",'scount':2,'count':2} true", p + ",'count':2} false", p + ",'ctime':" + NOW + ",'since':{'time':3600}} false",
                p + ",'segment':{'size':{'op':'eq','c':2},'have':['sku'],'check':{'price':{'op':'gt','v':10}}}} true",
                p + ",'segment':{'nhave':['color']}} true", p + ",'segment':{'nhave':['sku']}} false",
                p + ",'segment':{'check':{'price':{'op':'gt','v':20}}}} false");
        // With no current event, the count-2 rule is expected to match.
        assertEquals(true, aud("what", p + ",'count':2}").matchesWhatConditions(data("", "home", "{}"))); // no current event
    }

    @Test
    public void whereConditionsReadPlaceGeoAndNetwork() {
        // Place and country compare without case; roaming is true on this wifi connection.
        check("where", "place|in|['Work','HOME']|Location true", "place|nin|['home']|Location false",
                "country|in|['de','fr']|Geo true", "country|nin|['DE']|Geo false", "roaming|eq|true|Network true",
                "connection|in|['mobile']|Network false", "connection|nin|['mobile']|Network true");
        ContextRule geo = aud("where", c("country|in|['de']|Geo"));
        // With a known place but empty geo data, a country condition fails; with an empty place
        // the where group passes unjudged.
        assertEquals(false, geo.matchesWhereConditions(data("", "home", "{}"))); // no geo data
        assertEquals(true, geo.matchesWhereConditions(data("", "", "{}"))); // place unknown: not judged
    }

    @Test
    public void scheduleDaysAndHours() {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK counts from 1 for Sunday, so subtracting 1 gives 0 to 6 as the days lists
        // use; (day + 1) % 7 is always a different day.
        int day = now.get(Calendar.DAY_OF_WEEK) - 1, h = now.get(Calendar.HOUR_OF_DAY);
        for (String row : new String[] {"'allweek':true,'allday':true|true", "'days':[" + day + "],'allday':true|true",
                "'days':[" + (day + 1) % 7 + "],'allday':true|false", "'allweek':true,'time':{'start':" + h + ",'end':" + h
                + "}|true", "'allweek':true,'time':{'start':" + (h + 1) + ",'end':24}|false", "'allweek':true,'time':{'start':0}|false",
                "'time':{'start':" + h + ",'end':" + h + "}|false"}) { // hours but no days: no day matches
            String[] p = row.split("\\|");
            ContextRule r = rule("{" + p[0] + "}");
            // Each row expects isWithinSchedule and isMatching to agree and hasSchedule to be
            // true.
            assertEquals(row, p[1] + " true " + p[1], r.isWithinSchedule() + " " + r.hasSchedule() + " " + r.isMatching(DEVICE));
        }
        // A rule with no schedule reports none and still matches.
        assertEquals("false true", rule("{}").hasSchedule() + " " + rule("{}").isMatching(DEVICE));
    }

    @Test
    public void showLimitDatesRangesAndIntervals() {
        // Now shifted by the zone offset, so sd and ed are written as local wall-clock millis.
        long local = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        Calendar day = Calendar.getInstance();
        // Midnight today in local time, the key form the per-day counts use.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        String counts = "{'" + day.getTimeInMillis() + "':2,"; // today 2, yesterday 1, a week ago 4
        day.add(Calendar.DATE, -1);
        counts += "'" + day.getTimeInMillis() + "':1,";
        day.add(Calendar.DATE, -5);
        // The last key lies six days before today, since the date moved back 1 and then 5 days.
        counts += "'" + day.getTimeInMillis() + "':4}";
        String range = "'fre':{'show':'always','rangeStatus':", from = "'sd':" + (local - 86400000) + ",'ed':";
        // The range rows fit summing the recent days: pastDays 2 gives today plus yesterday, 2 + 1
        // = 3, below 4; pastDays 1 gives today's 2, not above 2.
        String[] rows = { // fre or dates | times shown | counts per day | eligible
                "'fre':{'show':'2'}|1|{}|true", "'fre':{'show':'2'}|2|{}|false", "'fre':{'show':'always'}|99|{}|true",
                from + (local + 86400000) + "|0|{}|true", from + (local - 60000) + "|0|{}|false",
                "'sd':" + (local + 60000) + ",'ed':" + (local + 86400000) + "|0|{}|false",
                range + "'lt','rangeValue':'4','pastDays':'2'}|0|" + counts + "|true",
                range + "'lt','rangeValue':'4','pastDays':'0'}|0|" + counts + "|false",
                range + "'gt','rangeValue':'2','pastDays':'1'}|0|" + counts + "|false"};
        for (String row : rows) {
            String[] p = row.split("\\|");
            assertEquals(row, Boolean.valueOf(p[3]), rule("{" + p[0] + "}").isEligibleToShow("PUSH",
                    RuntimeEnvironment.getApplication(), Integer.parseInt(p[1]), TestSupport.json(p[2].replace('\'', '"'))));
        }
        // An end date a minute past makes the rule expired; one a day ahead does not.
        assertEquals("true false", rule("{" + from + (local - 60000) + "}").isExpired() + " "
                + rule("{" + from + (local + 86400000) + "}").isExpired());
        String units = "";
        for (String u : new String[] {"2,'iUnit':'mm'", "1,'iUnit':'hh'", "5,'iUnit':'ss'", "5"}) {
            units += rule("{'fre':{'interval':" + u + "}}").getIntervalMillis() + " ";
        }
        // mm is minutes, 2 gives 120000; hh 1 gives 3600000; ss 5 gives 5000; no unit gives -1.
        assertEquals("120000 3600000 5000 -1 ", units);
    }
}
