/*
 * Holds one rule parsed from JSON text and decides whether it applies now and whether its message
 * may be shown. The constructor hands the text to parseJson, which fills the dates, frequency
 * settings, schedule and the four audience arrays (what, where, when, who); nothing is re-read
 * later. isMatching checks each audience part that is present through its matchesX or
 * isWithinSchedule method. Those delegate to private evaluators that build a list of Boolean
 * results per condition and combine them: all must pass for what, where and who, any one passes
 * for when. updateCountersForEvent rewrites the what array with occurrence flags, counts and times
 * that evaluateWhatConditions later reads, so counters only take effect once it has been called.
 * isEligibleToShow separately checks the date window, foreground app, show limit and a count over
 * recent days.
 */
package velverix.context.rules;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextApplication;
import velverix.activitysdk.ContextData;
import velverix.analytics.handler.AnalyticsConfig;

/**
 * ContextRule is a class which takes rule json in the constructor itself and sets
 * local variables present in json file. It provides accessor methods to access those
 * local variables. Class also provides method to parse audience object present in
 * rule json and returns matching result
 */
public class ContextRule {

    //last time when message was displayed
    private long lastShownTime = -1;
    //variable to store tag
    private String tag = "";
    //json object respective to rawJson
    private JSONObject rawJson = null;
    //variable to store rule id
    private String ruleId = "";
    //variable to store template id
    private String templateId = "";
    //variable to store type of context message
    private String type = "";
    //end date variable for context message
    private long endDate = -1;
    //start date variable for context message
    private long startDate = -1;
    //variable to store show mode specified in content json
    private String showMode = "";
    //range status variable
    private String rangeStatus = "";
    //range value variable
    private String rangeValue = "";
    //variable to store past days
    private String pastDays = "";
    //interval variable to store interval value
    private int interval = 0;
    //local variable to store interval unit
    private String intervalUnit = "";
    //flag whether message applies to all days of the week
    private boolean allWeek = false;
    //arraylist of integer values for days
    private ArrayList<Integer> days = null;
    //flag for all day values
    private boolean allDay = false;
    //start hour variable for specified schedule
    private int startHour = -1;
    //end hourVariable specified for schedule
    private int endHour = -1;
    //json array for when conditions
    private JSONArray whenConditions = null;
    //json array for where conditions specified in json file
    private JSONArray whereConditions = null;
    //json array for what conditions parsed from json file
    private JSONArray whatConditions = null;
    //json array for who condition specified in json file
    private JSONArray whoConditions = null;
    //variable to store data json as it is specified in context message json
    private String dataJson = "";

    /**
     * constructor to take content json in constructor itself
     *
     * @param content string that reflects rule json
     */
    public ContextRule(String content) {

        //call parsing method to set local variables in class
        parseJson(content);
    }


    /**
     * Decides whether the current clock time falls inside or outside an hour range start_hour to
     * end_hour, returning false when operand or operator is empty or on any exception. Inside is
     * true from start_hour:01 through end_hour:00: for 9-17, 9:00 is false, 9:01 and 17:00 are
     * true, 17:05 is false. Outside is true up to start_hour:00 or from end_hour:01 on: for 9-17,
     * 8:45 and 9:00 are true, 12:00 and 17:00 are false, 17:01 and 18:00 are true. For seconds
     * from 0 to 59 the seconds tests always pass.
     */
    private Boolean compareTimeRange(String operand, String operator, boolean inside, int currHour, int start_hour, int currMin, int currSec, int end_hour) {

        // Starts false, so an empty operand or operator returns false without any time test.
        Boolean result = new Boolean(false);
        try {

            //operand and operator have to be present
            if ((operand != null && operand.length() > 0) && (operator != null && operator.length() > 0)) {

                if (inside) {

                    //current time has to lie inside the range
                    if ((currHour >= start_hour) && (currHour > start_hour || currMin >= 1)
                            && (currSec >= 0) && (currHour <= end_hour)) {

                        // At the end hour only minute zero is still inside; with range 9-17 the
                        // time 17:30 fails here even though the hour test above passed.
                        if ((currHour == end_hour && currMin > 0)) {
                            result = new Boolean(false);

                        } else {
                            if (currSec <= 59) {

                                result = new Boolean(true);
                            } else {
                                result = new Boolean(false);
                            }
                        }


                    } else {
                        result = new Boolean(false);
                    }


                } else {

                    //current time has to lie outside the range
                    if (((currHour <= start_hour) && !(currHour == start_hour && currMin > 0)) && currSec <= 59) {

                        // Reached when the hour is before the start hour, or equal to it with
                        // minute 0; for range 9-17 both 8:45 and 9:00 land here.
                        result = new Boolean(true);

                    } else if ((currHour > end_hour || currMin >= 1) && (currHour >= end_hour) && (currSec >= 0)) {

                        // Reached at or after the end hour once its first minute has passed; for
                        // range 9-17, 17:01 and 18:00 land here but 17:00 does not.
                        result = new Boolean(true);
                    } else {

                        // Any time strictly between the bounds, such as 12:00 for range 9-17, is
                        // not outside.
                        result = new Boolean(false);
                    }

                }


            }


        } catch (Exception e) {

        }

        return result;
    }


    /**
     * method to return foreground task package name
     *
     * @param context current application context
     * @return package name of the foreground task if it belongs to this application, else empty
     */
    private String getForegroundPackage(Context context) {

        //variable to store task info
        ActivityManager.RunningTaskInfo foregroundTaskInfo = null;
        //temp package name variable
        String packageName = "";

        // Asks the activity manager for the single top running task; any failure in the chain,
        // such as no service or an empty task list, is caught and yields the empty string.
        try {
            //activity manager to get tasks
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            //get running task info and current top running activity for package name
            foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
            //get current top activity
            ComponentName topActivity = foregroundTaskInfo.topActivity;
            //get actual package name value
            packageName = topActivity.getPackageName();

            // Only this application's own package is returned, compared ignoring case; another app
            // on top yields the same empty string as a failure, so callers cannot tell the two
            // apart.
            if (!packageName.equalsIgnoreCase(context.getPackageName())) {
                packageName = "";

            }

        } catch (Exception ex) {
            packageName = "";
        }

        return packageName;
    }


    /**
     * method to compare values
     *
     * @param operator      operator present in json
     * @param eventValue    actual current events metric matching value
     * @param expectedValue value given inside json
     * @return result in case condition gets satisfied
     */
    private boolean compareValues(String operator, Object eventValue, Object expectedValue) {

        //temp result variable
        boolean result = false;

        // Dispatches on the runtime type of expectedValue and casts eventValue to the same type;
        // if the event value has another type the cast throws, the exception is swallowed and the
        // result stays false, so Integer 5 against Long 5 is false.
        try {

            if (expectedValue instanceof Integer) {

                // eq and neq compare unboxed ints, and the ordering operators unbox as well, so
                // two equal values in distinct Integer objects still compare equal.
                if (operator.equalsIgnoreCase("eq") && ((Integer) eventValue).intValue() == ((Integer) expectedValue).intValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Integer) eventValue).intValue() != ((Integer) expectedValue).intValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lt") && ((Integer) eventValue) < (Integer) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lte") && ((Integer) eventValue) <= (Integer) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gt") && ((Integer) eventValue) > (Integer) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gte") && ((Integer) eventValue) >= (Integer) expectedValue) {

                    result = true;
                }


            } else if (expectedValue instanceof Float || expectedValue instanceof Double) {

                // Both sides are cast to Double, so this branch yields a comparison only when both
                // values are Double instances; any other pairing, including a Float expected
                // value, throws and leaves false.
                if (operator.equalsIgnoreCase("eq") && ((Double) eventValue).doubleValue() == ((Double) expectedValue).doubleValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Double) eventValue).doubleValue() != ((Double) expectedValue).doubleValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lt") && ((Double) eventValue) < (Double) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lte") && ((Double) eventValue) <= (Double) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gt") && ((Double) eventValue) > (Double) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gte") && ((Double) eventValue) >= (Double) expectedValue) {

                    result = true;
                }


            } else if (expectedValue instanceof Long) {
                if (operator.equalsIgnoreCase("eq") && ((Long) eventValue).longValue() == ((Long) expectedValue).longValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Long) eventValue).longValue() != ((Long) expectedValue).longValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lt") && ((Long) eventValue) < (Long) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("lte") && ((Long) eventValue) <= (Long) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gt") && ((Long) eventValue) > (Long) expectedValue) {

                    result = true;
                } else if (operator.equalsIgnoreCase("gte") && ((Long) eventValue) >= (Long) expectedValue) {

                    result = true;
                }

            } else if (expectedValue instanceof Boolean) {
                // Boolean values accept only eq and neq; an ordering operator such as lt falls
                // through every test and leaves false.
                if (operator.equalsIgnoreCase("eq") && ((Boolean) eventValue).booleanValue() == ((Boolean) expectedValue).booleanValue()) {

                    result = true;
                } else if (operator.equalsIgnoreCase("neq") && ((Boolean) eventValue).booleanValue() != ((Boolean) expectedValue).booleanValue()) {

                    result = true;
                }

            } else if (expectedValue instanceof String) {

                // Strings match ignoring case, so "Gold" eq "gold" is true; any operator other
                // than eq or neq leaves false.
                if (operator.equalsIgnoreCase("eq") && ((String) eventValue).equalsIgnoreCase((String) expectedValue)) {

                    result = true;

                } else if (operator.equalsIgnoreCase("neq") && !((String) eventValue).equalsIgnoreCase((String) expectedValue)) {

                    result = true;
                }

            }


        } catch (Exception e) {

        }

        return result;
    }


    /**
     * method to evaluate when conditions
     *
     * @param when_jsonArray json array for when conditions parsed from rule file previously
     * @return result whether when conditions gets satisfied or not
     */
    private boolean evaluateWhenConditions(JSONArray when_jsonArray) {

        //temp result variable
        boolean result = false;

        // Every failure below is caught; an exception outside the per-condition block returns
        // false, while a failure inside it only drops that one condition.
        try {
            //list to maintain conditions satisfied
            ArrayList<Boolean> list = new ArrayList<>();
            //calendar object to get day
            Calendar calendar = Calendar.getInstance();

            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Hour, minute and second come from the device calendar in its default time zone, so
            // ranges are read as local clock hours.
            int currHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currMin = calendar.get(Calendar.MINUTE);
            int currSec = calendar.get(Calendar.SECOND);

            if (when_jsonArray != null && when_jsonArray.length() > 0) {


                for (int i = 0; i < when_jsonArray.length(); i++) {

                    try {

                        JSONObject whenObj = when_jsonArray.getJSONObject(i);

                        if (whenObj != null) {

                            // A condition without an operand or operator string throws here and is
                            // dropped by the inner catch, adding nothing to the result list.
                            String operand = whenObj.getString("operand");
                            String operator = whenObj.getString("operator");

                            if (operand.equalsIgnoreCase("time")) {
                                JSONArray time_jsonArray = whenObj.getJSONArray("value");
                                if (time_jsonArray != null && time_jsonArray.length() > 0) {
                                    // "in" tests that the time is inside each range; "nin" and any
                                    // other operator leave the outside test.
                                    boolean equal = false;

                                    if (operator.equalsIgnoreCase("in")) {
                                        equal = true;
                                    } else if (operator.equalsIgnoreCase("nin")) {

                                        equal = false;
                                    }


                                    // Each entry is a "start-end" string such as "9-17", split
                                    // into start 9 and end 17; a non-numeric part throws in
                                    // parseInt and drops the remaining ranges of this condition.
                                    for (int j = 0; j < time_jsonArray.length(); j++) {
                                        String time_range = time_jsonArray.getString(j);
                                        String[] splits = time_range.split("-");
                                        // Entries with no dash are skipped; with more than two
                                        // parts only the first two are used, so "9-17-20" is read
                                        // as 9-17.
                                        if (splits != null && splits.length >= 2) {
                                            list.add(compareTimeRange(operand, operator, equal, currHour, Integer.parseInt(splits[0]), currMin, currSec, Integer.parseInt(splits[1])));
                                        }

                                    }
                                }


                            } else if (operand.equalsIgnoreCase("custom")) {
                                try {
                                    // A custom condition holds a single range string and is always
                                    // tested as inside, whatever its operator says.
                                    String timeRange = whenObj.getString("value");

                                    if (timeRange != null && timeRange.length() > 0) {

                                        String[] splits = timeRange.split("-");
                                        if (splits != null && splits.length >= 2) {
                                            list.add(compareTimeRange(operand, operator, true, currHour, Integer.parseInt(splits[0]), currMin, currSec, Integer.parseInt(splits[1])));
                                        }
                                    }

                                } catch (Exception ex) {

                                }


                            }
                        }


                    } catch (Exception e) {

                    }

                }

            }

            // Results are combined with OR: ranges 9-12 and 14-17 at 15:00 give false and true, so
            // the count is 1 and the when check passes.
            if (list.size() > 0) {
                int count = 0;

                Iterator<Boolean> iterator = list.iterator();

                while (iterator.hasNext()) {

                    Boolean local_result = iterator.next();
                    count = local_result ? count + 1 : count;
                }

                if (count > 0) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                // When no condition produced a result, for example all were malformed or the array
                // was empty, the check passes.
                result = true;
            }


        } catch (Exception e1) {

        }


        return result;
    }


    /**
     * method to parse what conditions/consequents from the content json
     *
     * @param whatConditions json array for what conditions/consequents present in content json
     * @param eventName      actual event name itself
     * @param eventData      metric data associated with event
     * @return true in case conditions gets satisfied
     */
    private boolean evaluateWhatConditions(JSONArray whatConditions, String eventName, String eventData) {

        //temp result variable
        boolean result = false;
        //array to maintain list of conditions satisfied
        ArrayList<Boolean> list = new ArrayList<>();

        // Any exception outside the per-condition block leaves the method returning false.
        try {
            //verify if what conditions exists
            if ((whatConditions != null && whatConditions.length() > 0) && (eventName != null && eventName.length() > 0)) {

                // Conditions are evaluated only when an event name is present; with an empty name
                // the list stays empty and the method returns true.
                for (int i = 0; i < whatConditions.length(); i++) {

                    try {

                        JSONObject whatObj = whatConditions.getJSONObject(i);

                        if (whatObj != null) {

                            //get operand and operator
                            String operand = whatObj.getString("operand");
                            // A missing operand or operator throws here and the inner catch drops
                            // the condition without adding a result.
                            String operator = whatObj.getString("operator");

                            if ((operand != null && operand.length() > 0) && (operator != null && operator.length() > 0)) {

                                //old consequents have no process flag
                                boolean old = false;

                                // getBoolean throws when "process" is missing or not a boolean,
                                // which marks the condition as the old format; a present false
                                // skips all checks and counts as satisfied.
                                try {
                                    boolean process = whatObj.getBoolean("process");
                                    if (!process) {

                                        list.add(new Boolean(true));
                                        continue;
                                    }

                                } catch (Exception ex) {
                                    old = true;
                                }

                                // Only "eq" conditions are evaluated; any other operator adds no
                                // result and so cannot make the what check fail.
                                if (operator.equalsIgnoreCase("eq")) {

                                    //get result
                                    boolean expectedState = whatObj.getBoolean("value");

                                    //check if old flag value in case of old consequents
                                    if (old) {

                                        // Old-format conditions test only whether the operand is a
                                        // known analytics key: value true needs it listed, value
                                        // false needs it absent.
                                        if (expectedState) {

                                            if (hasAnalyticsKey(operand)) {
                                                list.add(new Boolean(true));

                                            } else {
                                                list.add(new Boolean(false));
                                            }


                                        } else {

                                            if (!hasAnalyticsKey(operand)) {
                                                list.add(new Boolean(true));

                                            } else {
                                                list.add(new Boolean(false));
                                            }
                                        }


                                    } else {
                                        //current state has to match the expected value
                                        boolean stateMatched = whatObj.optBoolean("cstate", false) == expectedState;

                                        //verify if count gets satisfied or not from condition
                                        boolean countMatched = false;
                                        try {
                                            // Required count defaults to 0, so a condition without
                                            // "count" always meets its count.
                                            int count = whatObj.optInt("count", 0);
                                            // The recorded count is ccount plus scount, each 0
                                            // when missing; with count 3, ccount 2 and scount 1
                                            // the total 3 meets the requirement.
                                            int local_count = whatObj.optInt("ccount", 0) + whatObj.optInt("scount");
                                            countMatched = local_count >= count;
                                        } catch (Exception ex) {

                                        }

                                        //verify time passed since the event or the message start
                                        boolean sinceMatched = true;

                                        try {
                                            // A since value of 0 or less leaves sinceMatched true;
                                            // a positive value is a number of seconds that must
                                            // have passed since a reference time.
                                            int since = 0;

                                            long e_time = 0;
                                            long c_time = 0;

                                            //variable to store event name
                                            String e_name = "";

                                            //get since parameter value
                                            JSONObject since_obj = whatObj.optJSONObject("since");

                                            //get since operand and its associated event name and time
                                            if (since_obj != null && since_obj.length() > 0) {
                                                // since_obj supplies the required seconds and,
                                                // optionally, the name of the event whose time is
                                                // the reference.
                                                since = since_obj.optInt("time");
                                                e_name = since_obj.optString("event", "");
                                            }

                                            if (since > 0) {

                                                sinceMatched = false;

                                                //when not associated with any event, use times stored on this condition
                                                if (e_name == null || e_name.length() <= 0) {

                                                    // Without an event name the reference times are this
                                                    // condition's own etime and ctime, the latter
                                                    // written by updateCountersForEvent.
                                                    e_time = whatObj.optLong("etime");
                                                    c_time = whatObj.optLong("ctime");


                                                } else {
                                                    //only the first what condition is checked against the event name
                                                    try {

                                                        // Reads the instance field rather than the
                                                        // parameter; matchesWhatConditions passes that same
                                                        // field, so both refer to the same array.
                                                        if (this.whatConditions != null && this.whatConditions.length() > 0) {

                                                            JSONObject firstWhatObj = this.whatConditions.getJSONObject(0);

                                                            if (firstWhatObj != null) {

                                                                String firstOperand = firstWhatObj.optString("operand");

                                                                // The first condition's times are used only when its
                                                                // operand equals the named event ignoring case;
                                                                // otherwise both times stay 0 and the start date is
                                                                // used.
                                                                if (firstOperand.equalsIgnoreCase(e_name)) {

                                                                    e_time = firstWhatObj.optLong("etime");
                                                                    c_time = firstWhatObj.optLong("ctime");


                                                                }

                                                            }

                                                        }
                                                    } catch (Exception ex) {

                                                    }

                                                }


                                                //if we have proper values then
                                                if (e_time > 0) {

                                                    // etime takes precedence over ctime; with since 3600
                                                    // and an etime two hours old the difference is 7200
                                                    // seconds and the condition is met.
                                                    long diff = (System.currentTimeMillis() / 1000) - e_time;
                                                    if (diff >= since) {
                                                        sinceMatched = true;
                                                    }
                                                } else {

                                                    if (c_time > 0) {

                                                        // ctime is used only when etime is 0 or missing.
                                                        long diff = (System.currentTimeMillis() / 1000) - c_time;
                                                        if (diff >= since) {
                                                            sinceMatched = true;
                                                        }
                                                    } else {

                                                        // The last fallback measures seconds since the
                                                        // rule's start date; a start date of 0 or the unset
                                                        // -1 never satisfies the check.
                                                        long diff = (System.currentTimeMillis() / 1000) - startDate;
                                                        if (startDate > 0 && diff >= since) {
                                                            sinceMatched = true;
                                                        }

                                                    }

                                                }


                                            }
                                        } catch (Exception ex) {
                                            // Any failure while reading the since data fails the
                                            // condition.
                                            sinceMatched = false;
                                        }

                                        //verifying segment object present in content json
                                        boolean segment_satisfied = true;

                                        try {

                                            // A missing segment leaves segment_satisfied true, but
                                            // the event data is still parsed below.
                                            JSONObject segment = whatObj.optJSONObject("segment");

                                            int object_size = 0;
                                            JSONObject local_data = null;

                                            // Event data must be JSON object text; invalid text
                                            // throws to the outer catch and fails the segment even
                                            // when no segment is defined.
                                            if (eventData != null && eventData.length() > 0) {

                                                local_data = new JSONObject(eventData);
                                                object_size = local_data.length();


                                            }


                                            // Each of the four sub-checks below runs in its own
                                            // try, so a failure in one sets the flag false without
                                            // stopping the others.
                                            if (segment != null && segment.length() > 0) {

                                                try {

                                                    // The size rule compares the event data's key count
                                                    // with "c" using "op"; op gte with c 2 and three
                                                    // data keys passes, and an unknown op leaves the
                                                    // flag unchanged.
                                                    JSONObject size_obj = segment.optJSONObject("size");
                                                    if (size_obj != null && size_obj.length() > 0) {
                                                        String op = size_obj.getString("op");
                                                        int count = size_obj.getInt("c");

                                                        switch (op) {

                                                            case "neq":

                                                                // The negated test fails the segment only when the
                                                                // key count equals c.
                                                                if (!(object_size != count)) {
                                                                    segment_satisfied = false;

                                                                }
                                                                break;
                                                            case "eq":

                                                                if (!(object_size == count)) {
                                                                    segment_satisfied = false;

                                                                }
                                                                break;

                                                            case "lt":

                                                                if (!(object_size < count)) {
                                                                    segment_satisfied = false;

                                                                }
                                                                break;
                                                            case "lte":
                                                                if (!(object_size <= count)) {
                                                                    segment_satisfied = false;

                                                                }
                                                                break;

                                                            case "gt":

                                                                if (!(object_size > count)) {
                                                                    segment_satisfied = false;

                                                                }

                                                                break;

                                                            case "gte":

                                                                if (!(object_size >= count)) {
                                                                    segment_satisfied = false;

                                                                }
                                                                break;


                                                        }


                                                    }

                                                } catch (Exception ex) {
                                                    segment_satisfied = false;
                                                }


                                                try {

                                                    // Every key listed in "have" must be present in the
                                                    // event data; with empty or missing event data any
                                                    // listed key fails the segment.
                                                    JSONArray have = segment.optJSONArray("have");

                                                    if (have != null && have.length() > 0) {

                                                        for (int j = 0; j < have.length(); j++) {


                                                            boolean b = false;


                                                            if (local_data != null && object_size > 0) {
                                                                b = local_data.has((String) have.get(j));
                                                            }


                                                            if (!b) {

                                                                segment_satisfied = false;

                                                                break;

                                                            }


                                                        }

                                                    }


                                                } catch (Exception e) {

                                                    segment_satisfied = false;
                                                }

                                                try {

                                                    // No key listed in "nhave" may be present; with
                                                    // empty event data this always holds.
                                                    JSONArray nhave = segment.optJSONArray("nhave");

                                                    if (nhave != null && nhave.length() > 0) {

                                                        for (int k = 0; k < nhave.length(); k++) {

                                                            boolean b = false;
                                                            if (local_data != null && object_size > 0) {
                                                                b = local_data.has((String) nhave.get(k));
                                                            }

                                                            if (b) {

                                                                segment_satisfied = false;

                                                                break;

                                                            }

                                                        }

                                                    }

                                                } catch (Exception e) {

                                                    segment_satisfied = false;
                                                }


                                                try {
                                                    // Each key in "check" must exist in the event data
                                                    // and its value must pass compareValues; check price
                                                    // with op gt and v 10 against data price 12 passes,
                                                    // both being Integer.
                                                    JSONObject check = segment.optJSONObject("check");

                                                    if (check != null && check.length() > 0) {

                                                        Iterator<String> iterator = check.keys();

                                                        if (iterator != null) {


                                                            while (iterator.hasNext()) {

                                                                String key = iterator.next();
                                                                boolean exists = false;

                                                                if (local_data != null && object_size > 0) {

                                                                    exists = local_data.has(key);
                                                                }

                                                                if (!exists) {
                                                                    segment_satisfied = false;

                                                                    break;

                                                                }

                                                                JSONObject check_obj = check.getJSONObject(key);
                                                                if (check_obj != null) {

                                                                    String op = check_obj.getString("op");
                                                                    Object v = check_obj.get("v");
                                                                    // Uses compareValues, whose operators are eq, neq,
                                                                    // lt, lte, gt and gte, and whose type-matched
                                                                    // comparison fails on mixed numeric types.
                                                                    boolean result1 = compareValues(op, local_data.get(key), v);
                                                                    if (!result1) {
                                                                        segment_satisfied = false;
                                                                        break;
                                                                    }


                                                                }


                                                            }


                                                        }


                                                    }
                                                } catch (Exception e) {

                                                    segment_satisfied = false;
                                                }


                                            }
                                        } catch (Exception ex) {
                                            segment_satisfied = false;
                                        }


                                        // A condition passes only when state, count, elapsed time
                                        // and segment all hold.
                                        if (stateMatched && countMatched && sinceMatched && segment_satisfied) {
                                            list.add(new Boolean(true));
                                        } else {
                                            list.add(new Boolean(false));
                                        }


                                    }


                                }


                            }

                        }


                    } catch (Exception e) {

                    }

                }


            }


            // Results are combined with AND: two passing conditions and one failing give count 2
            // against size 3, so the what check fails.
            if (list.size() > 0) {
                int count = 0;

                Iterator<Boolean> iterator = list.iterator();

                while (iterator.hasNext()) {

                    boolean local_result = iterator.next();
                    count = local_result ? count + 1 : count;
                }

                if (list.size() == count) {

                    result = true;
                } else {
                    result = false;
                }
            } else {

                // No results means nothing to fail, so the check passes; this covers an empty
                // array or an empty event name.
                result = true;
            }


        } catch (Exception e) {


        }


        return result;


    }

    /**
     * method to evaluate where conditions present in context message json against metrics values passed
     *
     * @param whereConditions json array for where conditions present in rule json file previously computed
     * @param eventData       metrics value object for current device
     * @return result of all where conditions
     */
    private boolean evaluateWhereConditions(JSONArray whereConditions, ContextData eventData) {

        //temp result variable
        boolean result = false;

        // A null eventData or location type throws in the line below and makes the method return
        // false.
        try {
            //array for where conditions parsed from content json
            ArrayList<Boolean> where_conditions_evaluate = new ArrayList<>();

            String location_type = eventData.getLocationType().toString();

            // With an empty location type no condition is evaluated, the list stays empty and the
            // where check passes.
            if ((whereConditions != null && whereConditions.length() > 0) && (location_type != null && location_type.length() > 0)) {


                for (int i = 0; i < whereConditions.length(); i++) {

                    try {
                        //temp flag to check if actual result get satisfied
                        boolean isActualResultTrue = false;
                        //parsing where conditions object respectively
                        JSONObject whereObj = whereConditions.getJSONObject(i);

                        if (whereObj != null) {

                            // Missing operand, operator or category throws and the inner catch
                            // drops only this condition.
                            String operand = whereObj.getString("operand");
                            String operator = whereObj.getString("operator");
                            String category = whereObj.getString("category");
                            // b is the running result for "nin" and starts true; matchedIn records
                            // an "in" match.
                            boolean b = true;
                            boolean matchedIn = false;

                            if ((operand != null && operand.length() > 0) && (operator != null && operator.length() > 0)) {


                                //if category is location type
                                if (category.equalsIgnoreCase("Location")) {

                                    // Location conditions list allowed or excluded location types,
                                    // compared with the current type ignoring case.
                                    JSONArray location_types = whereObj.getJSONArray("value");

                                    String type = eventData.getLocationType().toString();

                                    if ((type != null && type.length() > 0) && (location_types != null && location_types.length() > 0)) {

                                        for (int j = 0; j < location_types.length(); j++) {

                                            String s1 = location_types.getString(j);

                                            if (operator.equalsIgnoreCase("in")) {

                                                if (type.equalsIgnoreCase(s1)) {


                                                    b = true;
                                                    matchedIn = true;

                                                    break;
                                                } else {
                                                    continue;
                                                }


                                            } else if (operator.equalsIgnoreCase("nin")) {

                                                if (type.equalsIgnoreCase(s1)) {

                                                    matchedIn = false;
                                                    b = false;
                                                    break;
                                                } else {

                                                    continue;

                                                }

                                            }
                                        }
                                        // "in" passes only on a match; "nin" passes only when no
                                        // entry matched, and other operators add no result.
                                        if (operator.equalsIgnoreCase("in")) {

                                            if (matchedIn) {


                                                where_conditions_evaluate.add(new Boolean(true));
                                            } else {
                                                where_conditions_evaluate.add(new Boolean(false));


                                            }

                                        } else if (operator.equalsIgnoreCase("nin")) {


                                            if (b) {
                                                where_conditions_evaluate.add(new Boolean(true));
                                            } else {
                                                where_conditions_evaluate.add(new Boolean(false));

                                            }
                                        }

                                    }


                                } else if (category.equalsIgnoreCase("Geo")) {


                                    // Geo conditions compare the geo metric whose key equals the
                                    // operand, ignoring case, with the listed values.
                                    JSONArray geo_metrics_values = whereObj.getJSONArray("value");
                                    JSONObject actual_geo_metrics = eventData.getGeoMetricsData();

                                    // Without geo metrics a condition that lists values fails; one
                                    // with an empty list adds no result.
                                    if (actual_geo_metrics != null && actual_geo_metrics.length() > 0) {

                                        Iterator<String> iterator = actual_geo_metrics.keys();
                                        boolean isGeoMetricValuesSatisfied = false;


                                        if (iterator != null && iterator.hasNext()) {


                                            while (iterator.hasNext()) {

                                                String temp_key = iterator.next();

                                                // Only the metric keyed by the operand is tested; if
                                                // no key matches, the condition adds no result and
                                                // cannot fail the check.
                                                boolean key_exists = temp_key.equalsIgnoreCase(operand);

                                                if (key_exists) {

                                                    try {

                                                        // The metric value must be a String; any other type
                                                        // throws, is caught, and the condition adds no
                                                        // result.
                                                        String value = (String) actual_geo_metrics.get(temp_key);


                                                        if ((geo_metrics_values != null && geo_metrics_values.length() > 0) && (value != null)) {

                                                            // Both flags are reset for each matching key before
                                                            // scanning the listed values.
                                                            isGeoMetricValuesSatisfied = false;
                                                            b = false;

                                                            for (int j = 0; j < geo_metrics_values.length(); j++) {


                                                                if (operator.equalsIgnoreCase("in")) {

                                                                    String temp = geo_metrics_values.getString(j);
                                                                    if (temp.equalsIgnoreCase(value)) {


                                                                        isGeoMetricValuesSatisfied = true;
                                                                        b = true;
                                                                        break;
                                                                    } else {

                                                                        continue;
                                                                    }

                                                                } else if (operator.equalsIgnoreCase("nin")) {

                                                                    String temp = geo_metrics_values.getString(j);

                                                                    if (temp.equalsIgnoreCase(value)) {

                                                                        isGeoMetricValuesSatisfied = false;
                                                                        b = false;
                                                                        break;


                                                                    } else {
                                                                        // For "nin" b turns true on each non-matching value
                                                                        // and false on the first match, which also ends the
                                                                        // scan.
                                                                        b = true;
                                                                        continue;
                                                                    }
                                                                }


                                                            }

                                                            // "in" passes when a listed value equals the metric;
                                                            // "nin" passes when none does.
                                                            if (operator.equalsIgnoreCase("in")) {


                                                                if (isGeoMetricValuesSatisfied) {

                                                                    where_conditions_evaluate.add(new Boolean(true));
                                                                } else {
                                                                    where_conditions_evaluate.add(new Boolean(false));

                                                                }
                                                            } else if (operator.equalsIgnoreCase("nin")) {


                                                                if (b) {
                                                                    where_conditions_evaluate.add(new Boolean(true));
                                                                } else {
                                                                    where_conditions_evaluate.add(new Boolean(false));
                                                                }


                                                            }

                                                        }

                                                    } catch (Exception ex) {

                                                    }

                                                }

                                            }
                                        }


                                    } else {
                                        //if geo metrics does not exists
                                        if (geo_metrics_values != null && geo_metrics_values.length() > 0) {


                                            // Adds a failing result only when the condition names
                                            // values, so a geo condition with none is ignored.
                                            where_conditions_evaluate.add(new Boolean(false));

                                        }


                                    }

                                } else if (category.equalsIgnoreCase("Network")) {

                                    // Roaming is a boolean comparison of the network status with
                                    // the condition's value, using the operator names eq and ne.
                                    if (operand.equalsIgnoreCase("roaming")) {

                                        if (operator.equalsIgnoreCase("eq")) {
                                            boolean network_data_value = whereObj.getBoolean("value");
                                            boolean actual_network_value = eventData.getNetworkStatus();

                                            if (actual_network_value == network_data_value) {
                                                where_conditions_evaluate.add(new Boolean(true));

                                            } else {
                                                where_conditions_evaluate.add(new Boolean(false));

                                            }


                                        } else if (operator.equalsIgnoreCase("ne")) {
                                            boolean network_data_value = whereObj.getBoolean("value");
                                            boolean actual_network_value = eventData.getNetworkStatus();

                                            if (actual_network_value != network_data_value) {
                                                where_conditions_evaluate.add(new Boolean(true));

                                            } else {
                                                where_conditions_evaluate.add(new Boolean(false));

                                            }
                                        }


                                    } else if (operand.equalsIgnoreCase("connection")) {

                                        // Connection conditions compare the current network type
                                        // with listed values ignoring case; a null type adds no
                                        // result.
                                        JSONArray network_data_values = whereObj.getJSONArray("value");
                                        String connection_type = eventData.getNetworkType();

                                        if ((network_data_values != null && network_data_values.length() > 0) && (connection_type != null)) {

                                            //"in" needs a match, "nin" holds until a match is found
                                            isActualResultTrue = operator.equalsIgnoreCase("nin");

                                            for (int k = 0; k < network_data_values.length(); k++) {

                                                String value = network_data_values.getString(k);

                                                // For "in" the flag stays false until a listed value
                                                // equals the connection type.
                                                if (operator.equalsIgnoreCase("in")) {

                                                    if (value.equalsIgnoreCase(connection_type)) {

                                                        isActualResultTrue = true;
                                                        break;

                                                    } else {

                                                        continue;
                                                    }


                                                } else if (operator.equalsIgnoreCase("nin")) {


                                                    if (value.equalsIgnoreCase(connection_type)) {
                                                        isActualResultTrue = false;
                                                        break;
                                                    } else {

                                                        continue;
                                                    }

                                                }

                                            }


                                            // The flag already holds the outcome for both
                                            // operators; another operator adds no result.
                                            if (operator.equalsIgnoreCase("in")) {

                                                if (isActualResultTrue) {

                                                    where_conditions_evaluate.add(new Boolean(true));

                                                } else {

                                                    where_conditions_evaluate.add(new Boolean(false));

                                                }


                                            } else if (operator.equalsIgnoreCase("nin")) {


                                                if (isActualResultTrue) {
                                                    where_conditions_evaluate.add(new Boolean(true));

                                                } else {
                                                    where_conditions_evaluate.add(new Boolean(false));
                                                }


                                            }


                                        }


                                    }


                                }


                            }
                        }


                    } catch (Exception e) {

                    }
                }

            }

            // All where results must pass: one failing condition among several fails the check.
            if (where_conditions_evaluate.size() > 0) {


                int count = 0;

                Iterator<Boolean> iterator = where_conditions_evaluate.iterator();

                while (iterator.hasNext()) {

                    Boolean local_result = iterator.next();
                    count = local_result ? count + 1 : count;
                }

                if (where_conditions_evaluate.size() == count) {

                    result = true;
                } else {
                    result = false;
                }


            } else {

                // No results, for example an empty location type or only skipped conditions, means
                // the where check passes.
                result = true;
            }



        } catch (Exception e) {

        }

        return result;
    }


    /**
     * method to compare conditions present in json with incoming event and specified category value
     *
     * @param eventData object of ContextData class encapsulating all event related data
     * @param operand   specific operand to get metric value from respective category
     * @param operator  actual operator condition to match against in json
     * @param category  metrics category which needs to be searched for respective operand
     * @param o_value   value present in json to match against
     * @return result whether condition gets satisfied or not
     */
    private boolean matchCondition(ContextData eventData, String operand, String operator, String category, Object o_value) {

        //temp result variable
        boolean result = false;

        //string value of the metric, used by eq, ne, exists, in and nin
        String v_string = null;

        //object value of the metric, used by the numeric operators, eq and ne
        Object v_event = null;

        //list of ids which is never filled, so the branches using it never run
        JSONArray idList = null;

        // All lookups and comparisons run inside this try; any exception, such as a cast of a
        // mismatched value, returns the result reached so far, usually false.
        try {
            //check if operand value is atRisk attribute
            if (operand.equalsIgnoreCase("atrisk")) {
                // Set before the category lookups, so a Device or Competing Apps lookup can still
                // replace it.
                v_string = "True";
            }


            //if its device category
            if (category.equalsIgnoreCase("Device")) {

                //get all settings and app data of current device
                JSONObject payload = eventData.getDeviceMetricsData();
                // Device metrics are read as strings; a non-string value throws, is caught, and
                // leaves v_string as it was.
                if (payload != null && payload.length() > 0) {
                    //get keys from settings and app data obtained
                    Iterator<String> iterator = payload.keys();

                    if (iterator != null && iterator.hasNext()) {

                        while (iterator.hasNext()) {


                            String temp_key = iterator.next();


                            // Keys match the operand ignoring case and the first match ends the
                            // scan.
                            if (temp_key.equalsIgnoreCase(operand)) {

                                try {

                                    v_string = (String) payload.get(temp_key);


                                } catch (Exception ex) {


                                }

                                break;

                            }

                        }
                    }
                }
            }


            if (category.equalsIgnoreCase("App Usage")) {

                // App Usage values are kept as raw objects so numeric and time operators can test
                // their type.
                JSONObject profile = eventData.getProfileData();


                if (profile != null && profile.length() > 0) {


                    try {
                        Iterator<String> iterator = profile.keys();

                        if (iterator != null && iterator.hasNext()) {


                            while (iterator.hasNext()) {


                                String temp_key = iterator.next();


                                if (temp_key.equalsIgnoreCase(operand)) {
                                    v_event = profile.get(temp_key);

                                    break;


                                }
                            }

                        }

                    } catch (Exception ex) {

                    }


                }


            }


            if (category.equalsIgnoreCase("Competing Apps")) {


                // The whole competing apps text is kept; exists, in and nin later parse it as a
                // JSON array of objects with id and package.
                String payload = eventData.getCompetingApps();


                if ((payload != null && payload.length() > 0)) {

                    v_string = payload;
                }


            }


            if (category.equalsIgnoreCase("Custom Vars")) {


                // Custom variables are looked up in order: "_" plus the operand, "_custom_" plus
                // the operand, then the operand with a leading "_custom_" removed.
                HashMap var_data = eventData.getVariablesData();


                if (var_data != null) {

                    Set<String> keyset = var_data.keySet();

                    if (keyset != null && keyset.size() > 0) {

                        //create three string variable to check for prefixed operand value
                        String custom_key = "_" + operand;
                        String custom_v_key = "_custom_" + operand;
                        String v_key = "";
                        boolean v_key_exists = false;

                        //check for specific prefixes in operand
                        boolean key_exists = var_data.containsKey(custom_key);
                        boolean v_custom_exists = var_data.containsKey(custom_v_key);

                        //check if operand prefixed with _custom_ and respective actual value exists against that
                        if (operand.startsWith("_custom_")) {
                            // Eight is the length of "_custom_", so operand "_custom_score" looks
                            // up "score" here after "__custom_score" and "_custom__custom_score"
                            // were tried.
                            v_key = operand.substring(8);
                            v_key_exists = var_data.containsKey(v_key);
                        }

                        if (key_exists || v_custom_exists || v_key_exists) {


                            if (key_exists) {
                                v_event = var_data.get(custom_key);
                            } else if (v_custom_exists) {

                                v_event = var_data.get(custom_v_key);
                            } else if (v_key_exists) {

                                v_event = var_data.get(v_key);
                            }

                        }
                    }

                }


            }


            //operators relative to the current time in minutes, hours or days
            if (operator.equalsIgnoreCase("minutes")) {
                // The metric must be an Integer or Long timestamp in seconds and the condition
                // value an Integer; a null metric throws and leaves false.
                if (v_event.getClass() == Integer.class || v_event.getClass() == Long.class) {


                    long event_value = ((Number) v_event).longValue();
                    Integer json_value = (Integer) o_value;

                    // Current time is taken in seconds, matching the timestamps compared below.
                    long current_time = (int) (System.currentTimeMillis() / 1000);


                    // Cutoff is N minutes before now: with 30 and now 10,000 the cutoff is 8,200.
                    // Operand fs passes when the metric is at or after the cutoff, ls when at or
                    // before it.
                    long cutoffTime = current_time - json_value * 60;

                    if (operand.equalsIgnoreCase("fs")) {
                        if (event_value >= cutoffTime) {
                            result = true;
                        } else {
                            result = false;

                        }
                    } else if (operand.equalsIgnoreCase("ls")) {

                        if (event_value <= cutoffTime) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } else if (operator.equalsIgnoreCase("hours")) {

                // Unlike the minutes branch there is no type check; a non-number metric throws and
                // the result stays false.
                long event_value = ((Number) v_event).longValue();
                Integer json_value = (Integer) o_value;

                long current_time = (int) (System.currentTimeMillis() / 1000);

                // Hours become seconds by multiplying by 3600: 2 hours moves the cutoff back 7,200
                // seconds.
                long cutoffTime = current_time - (json_value * 60 * 60);


                if (operand.equalsIgnoreCase("fs")) {
                    if (event_value >= cutoffTime) {
                        result = true;
                    } else {
                        result = false;

                    }
                } else if (operand.equalsIgnoreCase("ls")) {

                    if (event_value <= cutoffTime) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

            } else if (operator.equalsIgnoreCase("days")) {
                long event_value = ((Number) v_event).longValue();
                Integer json_value = (Integer) o_value;

                long current_time = (int) (System.currentTimeMillis() / 1000);

                // Days become seconds by multiplying by 86,400: 2 days moves the cutoff back
                // 172,800 seconds.
                long cutoffTime = current_time - (json_value * 60 * 60 * 24);


                if (operand.equalsIgnoreCase("fs")) {
                    if (event_value >= cutoffTime) {
                        result = true;
                    } else {
                        result = false;

                    }
                } else if (operand.equalsIgnoreCase("ls")) {

                    if (event_value <= cutoffTime) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

            } else if (operator.equalsIgnoreCase("gt")) {

                // The metric's type chooses the cast of the condition value, so both must be the
                // same boxed type; an Integer metric with a Long value throws and leaves false.
                if (v_event != null) {
                    if (v_event.getClass() == Integer.class) {
                        Integer event_value = (Integer) v_event;
                        Integer json_value = (Integer) o_value;
                        Integer metric_value = null;


                        if (operand.equalsIgnoreCase("tsd")) {

                            // For operand tsd the threshold is multiplied by 60: tsd gt 5 with a
                            // metric of 400 compares 400 with 300 and passes.
                            metric_value = json_value * 60;
                        } else {

                            metric_value = json_value;
                        }


                        result = event_value > metric_value;

                    } else if (v_event.getClass() == Long.class) {

                        Long js_event_v = (Long) v_event;
                        Long json_v_value = (Long) o_value;
                        Long actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {

                            actual_v = json_v_value * 60;
                        } else {

                            actual_v = json_v_value;
                        }

                        result = js_event_v > actual_v;
                    } else if (v_event.getClass() == Float.class) {

                        Float js_event = (Float) v_event;
                        Float json_value = (Float) o_value;
                        Float actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {

                            actual_v = json_value * 60;
                        } else {

                            actual_v = json_value;
                        }


                        result = js_event > actual_v;

                    } else if (v_event.getClass() == Double.class) {

                        Double js_event = (Double) v_event;
                        Double json_value = (Double) o_value;
                        Double actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_v = json_value * 60;
                        } else {

                            actual_v = json_value;
                        }
                        result = js_event > actual_v;

                    }
                }


            } else if (operator.equalsIgnoreCase("lt")) {

                // Same type and tsd rules as gt, with strict less-than.
                if (v_event != null) {
                    if (v_event.getClass() == Integer.class) {

                        Integer js_event_v = (Integer) v_event;
                        Integer json_v_value = (Integer) o_value;
                        Integer actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_v = json_v_value * 60;
                        } else {

                            actual_v = json_v_value;
                        }


                        result = js_event_v < actual_v;
                    } else if (v_event.getClass() == Long.class) {

                        Long js_event_v = (Long) v_event;
                        Long json_v_value = (Long) o_value;
                        Long actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_v = json_v_value * 60;

                        } else {

                            actual_v = json_v_value;
                        }

                        result = js_event_v < actual_v;
                    } else if (v_event.getClass() == Float.class) {

                        Float js_event_v = (Float) v_event;
                        Float json_v_value = (Float) o_value;
                        Float actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_v = json_v_value * 60;
                        } else {

                            actual_v = json_v_value;
                        }

                        result = js_event_v < actual_v;
                    } else if (v_event.getClass() == Double.class) {

                        Double js_event_v = (Double) v_event;
                        Double json_v_value = (Double) o_value;
                        Double actual_v = null;

                        if (operand.equalsIgnoreCase("tsd")) {

                            actual_v = json_v_value * 60;
                        } else {

                            actual_v = json_v_value;
                        }
                        result = js_event_v < actual_v;
                    }
                }


            } else if (operator.equalsIgnoreCase("gte")) {


                // Same type and tsd rules as gt, with greater-or-equal.
                if (v_event != null) {
                    if (v_event.getClass() == Integer.class) {

                        Integer js_event_v = (Integer) v_event;

                        Integer json_v_value = (Integer) o_value;

                        Integer actual_json_value = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_json_value = json_v_value * 60;

                        } else {

                            actual_json_value = json_v_value;
                        }


                        result = js_event_v >= actual_json_value;
                    } else if (v_event.getClass() == Long.class) {

                        Long js_event_v = (Long) v_event;
                        Long json_v_value = (Long) o_value;
                        Long actual_json_value = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_json_value = json_v_value * 60;
                        } else {

                            actual_json_value = json_v_value;
                        }


                        result = js_event_v >= actual_json_value;
                    } else if (v_event.getClass() == Float.class) {


                        Float js_event_v = (Float) v_event;
                        Float json_v_value = (Float) o_value;
                        Float actual_json_value = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_json_value = json_v_value * 60;
                        } else {

                            actual_json_value = json_v_value;
                        }


                        result = js_event_v >= actual_json_value;
                    } else if (v_event.getClass() == Double.class) {


                        Double js_event_v = (Double) v_event;
                        Double json_v_value = (Double) o_value;
                        Double actual_json_value = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            actual_json_value = json_v_value * 60;
                        } else {

                            actual_json_value = json_v_value;
                        }

                        result = js_event_v >= actual_json_value;
                    }


                }


            } else if (operator.equalsIgnoreCase("lte"))

            {

                // Same type and tsd rules as gt, with less-or-equal.
                if (v_event != null) {
                    if (v_event.getClass() == Integer.class) {


                        Integer js_event_v = (Integer) v_event;
                        Integer json_v_value = (Integer) o_value;
                        Integer threshold = null;


                        if (operand.equalsIgnoreCase("tsd")) {

                            threshold = json_v_value * 60;
                        } else {

                            threshold = json_v_value;
                        }


                        result = js_event_v <= threshold;
                    } else if (v_event.getClass() == Long.class) {


                        Long js_event_v = (Long) v_event;
                        Long json_v_value = (Long) o_value;
                        Long threshold = null;


                        if (operand.equalsIgnoreCase("tsd")) {

                            threshold = json_v_value * 60;
                        } else {

                            threshold = json_v_value;
                        }
                        result = js_event_v <= threshold;
                    } else if (v_event.getClass() == Float.class) {

                        Float js_event_v = (Float) v_event;
                        Float json_v_value = (Float) o_value;
                        Float threshold = null;


                        if (operand.equalsIgnoreCase("tsd")) {
                            threshold = json_v_value * 60;
                        } else {

                            threshold = json_v_value;
                        }


                        result = js_event_v <= threshold;
                    } else if (v_event.getClass() == Double.class) {


                        Double js_event_v = (Double) v_event;
                        Double json_v_value = (Double) o_value;
                        Double threshold = null;

                        if (operand.equalsIgnoreCase("tsd")) {
                            threshold = json_v_value * 60;
                        } else {

                            threshold = json_v_value;
                        }


                        result = js_event_v <= threshold;
                    }


                }


            } else if (operator.equalsIgnoreCase("eq"))

            {


                // A string metric takes precedence and is compared ignoring case; for atrisk,
                // "True" equals a condition value of "true".
                if (v_string != null) {

                    result = ((String) o_value).equalsIgnoreCase(v_string);

                } else if (v_event != null) {
                    // Numbers use equals, which also requires the same class, so Integer 5 and
                    // Long 5 are unequal.
                    if (v_event.getClass() == String.class) {
                        String eventValue = (String) v_event;
                        String expectedValue = (String) o_value;

                        result = expectedValue.equalsIgnoreCase(eventValue);
                    } else if (v_event.getClass() == Integer.class) {

                        Integer eventValue = (Integer) v_event;
                        Integer expectedValue = (Integer) o_value;

                        result = eventValue.equals(expectedValue);

                    } else if (v_event.getClass() == Long.class) {

                        Long eventValue = (Long) v_event;
                        Long expectedValue = (Long) o_value;

                        result = eventValue.equals(expectedValue);
                    } else if (v_event.getClass() == Float.class) {
                        Float eventValue = (Float) v_event;
                        Float expectedValue = (Float) o_value;

                        result = eventValue.equals(expectedValue);
                    } else if (v_event.getClass() == Double.class) {
                        Double eventValue = (Double) v_event;
                        Double expectedValue = (Double) o_value;
                        result = eventValue.equals(expectedValue);
                    }

                }


            } else if (operator.equalsIgnoreCase("ne"))


            {


                // Exact negation of eq under the same string and type rules.
                if (v_string != null) {

                    result = !((String) o_value).equalsIgnoreCase(v_string);

                } else if (v_event != null) {


                    if (v_event.getClass() == String.class) {
                        String eventValue = (String) v_event;
                        String expectedValue = (String) o_value;

                        result = !(expectedValue.equalsIgnoreCase(eventValue));
                    } else if (v_event.getClass() == Long.class) {

                        Long eventValue = (Long) v_event;
                        Long expectedValue = (Long) o_value;

                        result = !eventValue.equals(expectedValue);

                    } else if (v_event.getClass() == Integer.class) {


                        Integer eventValue = (Integer) v_event;
                        Integer expectedValue = (Integer) o_value;

                        result = !eventValue.equals(expectedValue);

                    } else if (v_event.getClass() == Float.class) {

                        Float eventValue = (Float) v_event;
                        Float expectedValue = (Float) o_value;

                        result = !eventValue.equals(expectedValue);

                    } else if (v_event.getClass() == Double.class) {
                        Double eventValue = (Double) v_event;
                        Double expectedValue = (Double) o_value;

                        result = !eventValue.equals(expectedValue);

                    }


                }
            } else if (operator.equalsIgnoreCase("exists")) {

                // The condition value must be a Boolean; only the operand competingapps.apps.0 is
                // handled, any other leaves false.
                Boolean expectInstalled = (Boolean) o_value;


                if (operand.equalsIgnoreCase("competingapps.apps.0")) {

                    // Expecting installed returns true as soon as any listed competing package has
                    // a launch intent, and false when none does.
                    if (expectInstalled) {

                        if (v_string != null && v_string.length() > 0) {


                            JSONArray competingApps = new JSONArray(v_string);


                            for (int i = 0; i < competingApps.length(); i++) {

                                JSONObject competingApp = competingApps.getJSONObject(i);

                                Intent launchIntent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(competingApp.getString("package"));

                                if (launchIntent != null) {

                                    return true;
                                }
                            }
                        } else {

                            result = false;
                        }


                    } else {

                        // Expecting not installed starts true and returns false on the first
                        // listed package that has a launch intent.
                        if (v_string != null && v_string.length() > 0) {

                            JSONArray competingApps = new JSONArray(v_string);

                            result = true;

                            for (int i = 0; i < competingApps.length(); i++) {

                                JSONObject competingApp = competingApps.getJSONObject(i);

                                Intent launchIntent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(competingApp.getString("package"));

                                if (launchIntent != null) {

                                    return false;
                                }
                            }

                        } else {

                            result = true;

                        }

                    }


                }


            } else if (operator.equalsIgnoreCase("in")) {

                // The condition value must be a JSONArray of strings; any other type throws and
                // leaves false, and each entry is tried until one matches.
                JSONArray json_value_array = (JSONArray) o_value;

                if (json_value_array != null && json_value_array.length() > 0) {


                    for (int i = 0; i < json_value_array.length(); i++) {

                        try {

                            String json_value = (String) json_value_array.get(i);

                            if (json_value != null && json_value.length() > 0) {

                                // For competing app ids the entry is looked up by id; the
                                // condition passes only if that app's package has a launch intent.
                                if (operand.equalsIgnoreCase("competingapps.apps.id")) {

                                    try {


                                        // A null or unparsable v_string throws here and the catch
                                        // moves on to the next listed value.
                                        JSONArray competingApps = new JSONArray(v_string);

                                        String app_package_name = "";
                                        boolean idFound = false;

                                        for (int j = 0; j < competingApps.length(); j++) {

                                            JSONObject competingApp = competingApps.getJSONObject(j);

                                            if (competingApp.getString("id").equalsIgnoreCase(json_value)) {

                                                idFound = true;
                                                app_package_name = competingApp.getString("package");
                                                break;

                                            }


                                        }


                                        if (idFound) {

                                            if (app_package_name != null && app_package_name.length() > 0) {


                                                Intent launchIntent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(app_package_name);

                                                if (launchIntent != null) {

                                                    return true;
                                                }


                                            }


                                        }


                                    } catch (Exception ex) {

                                    }


                                } else {

                                    // Plain values pass on the first case-insensitive match with
                                    // the metric string; a metric held only as an object is never
                                    // matched here.
                                    if (v_string != null) {

                                        if (json_value.equalsIgnoreCase(v_string)) {
                                            result = true;
                                            break;

                                        }


                                    } else if (idList != null) {


                                        for (int j = 0; j < idList.length(); j++) {

                                            String actual_id = (String) idList.get(j);

                                            if (json_value.equalsIgnoreCase(actual_id)) {

                                                result = true;
                                                break;
                                            }

                                        }


                                    }

                                }

                            }


                        } catch (Exception ex) {

                        }


                    }


                } else {


                    // An empty or missing list never matches.
                    result = false;

                }


            } else if (operator.equalsIgnoreCase("nin")) {

                JSONArray json_value_array = (JSONArray) o_value;

                if (json_value_array != null && json_value_array.length() > 0) {

                    //holds until a matching value is found
                    result = true;

                    for (int i = 0; i < json_value_array.length(); i++) {

                        try {

                            String json_value = (String) json_value_array.get(i);


                            if (json_value != null && json_value.length() > 0) {


                                // A listed competing app id whose package has a launch intent
                                // makes nin fail immediately.
                                if (operand.equalsIgnoreCase("competingapps.apps.id")) {

                                    try {


                                        JSONArray competingApps = new JSONArray(v_string);

                                        String app_package_name = "";

                                        boolean idFound = false;

                                        for (int j = 0; j < competingApps.length(); j++) {

                                            JSONObject competingApp = competingApps.getJSONObject(j);

                                            if (competingApp.getString("id").equalsIgnoreCase(json_value)) {

                                                idFound = true;
                                                app_package_name = competingApp.getString("package");
                                                break;

                                            }


                                        }


                                        if (idFound) {

                                            if (app_package_name != null && app_package_name.length() > 0) {


                                                Intent launchIntent = ContextApplication.appContext.getPackageManager().getLaunchIntentForPackage(app_package_name);

                                                if (launchIntent != null) {

                                                    return false;
                                                }


                                            }


                                        }


                                    } catch (Exception ex) {

                                    }


                                } else {


                                    // The first listed value equal to the metric string, ignoring
                                    // case, fails nin.
                                    if (v_string != null) {

                                        if (json_value.equalsIgnoreCase(v_string)) {
                                            result = false;
                                            break;

                                        }
                                    } else if (idList != null) {


                                        for (int j = 0; j < idList.length(); j++) {

                                            String actual_id = (String) idList.get(j);

                                            if (json_value.equalsIgnoreCase(actual_id)) {

                                                result = false;
                                                break;
                                            }

                                        }


                                    }

                                }

                            }


                        } catch (Exception ex) {
                        }


                    }


                } else {


                    // An empty or missing list fails nin as well as in.
                    result = false;

                }


            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * method to parse conditions present in rule json
     *
     * @param content rule json object in string format
     */
    private void parseJson(String content) {


        JSONObject rulesJson = null;

        try {
            // Unparsable text returns at once, leaving every field at its default and rawJson
            // null.
            rulesJson = new JSONObject(content);
            rawJson = rulesJson;
        } catch (Exception ex) {
            return;
        }

        if (rulesJson == null || rulesJson.length() <= 0) {

            return;
        }

        //reading id of the rule
        try {
            // Each field is read in its own try, so a missing or mistyped key keeps its default
            // without affecting the others.
            ruleId = rulesJson.getString("_id");
        } catch (Exception ex) {


        }

        // Reading the Template ID
        try {
            this.templateId = rulesJson.getString("tid");
        } catch (Exception ex) {

        }

        // Reading the Type
        try {
            type = rulesJson.getString("t");
        } catch (Exception ex) {

        }

        // Reading the Start Date
        try {
            // A missing start or end date stays -1, which switches off the date checks that need a
            // positive value.
            startDate = rulesJson.getLong("sd");
        } catch (Exception ex) {

        }

        // Reading the End Date
        try {
            endDate = rulesJson.getLong("ed");
        } catch (Exception ex) {

        }

        // Reading the Frequency Object
        try {
            // The frequency object supplies the show mode, the range check and the interval; a
            // missing object leaves them all empty or zero.
            JSONObject freObj = rulesJson.getJSONObject("fre");
            if (freObj != null && freObj.length() > 0) {
                // Reading show attribute from the frequency object
                try {
                    // "always" or a numeric show limit, read by isEligibleToShow and getShowLimit.
                    this.showMode = freObj.getString("show");
                } catch (Exception ex) {

                }
                // Reading range status attribute from the frequency object
                try {
                    rangeStatus = freObj.getString("rangeStatus");
                } catch (Exception ex) {

                }
                // Reading range value attribute from the frequency object
                try {
                    rangeValue = freObj.getString("rangeValue");
                } catch (Exception ex) {

                }
                // Reading past days attribute from the frequency object
                try {
                    pastDays = freObj.getString("pastDays");
                } catch (Exception ex) {

                }

                // Reading interval attribute from the frequency object
                try {
                    // Interval is paired with iUnit in getIntervalMillis.
                    interval = freObj.getInt("interval");
                } catch (Exception ex) {

                }
                // Reading interval unit attribute from the frequency object
                try {
                    intervalUnit = freObj.getString("iUnit");
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {

        }

        // Reading whether opted all week
        try {
            // allweek and allday are read directly and default to false.
            allWeek = rulesJson.getBoolean("allweek");
        } catch (Exception ex) {

        }

        // Reading whether opted all day
        try {
            allDay = rulesJson.getBoolean("allday");
        } catch (Exception ex) {

        }

        // Reading time object
        try {
            // Start and end hours stay -1 unless present; isWithinSchedule needs both to accept a
            // time.
            JSONObject timeObj = rulesJson.getJSONObject("time");
            if (timeObj != null && timeObj.length() > 0) {
                // Reading start hour for the time object
                try {
                    startHour = timeObj.getInt("start");
                } catch (Exception ex) {

                }
                // Reading end hour for the time object
                try {
                    endHour = timeObj.getInt("end");
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {

        }

        // Reading days array
        try {
            JSONArray daysArray = rulesJson.getJSONArray("days");
            if (daysArray != null && daysArray.length() > 0) {
                // The list is assigned before filling, so a non-integer entry throws and keeps the
                // entries read so far.
                days = new ArrayList<Integer>();
                for (int i = 0; i < daysArray.length(); i++) {
                    days.add(new Integer(daysArray.getInt(i)));
                }
            }
        } catch (Exception ex) {

        }

        // Reading the audience object
        try {
            // Empty audience arrays are not stored, so the fields stay null and the hasX methods
            // report them absent.
            JSONObject audObj = rulesJson.getJSONObject("aud");
            if (audObj != null && audObj.length() > 0) {
                // Reading the where object
                try {
                    JSONArray whereArr = audObj.getJSONArray("where");
                    if (whereArr != null && whereArr.length() > 0) {
                        whereConditions = whereArr;
                    }
                } catch (Exception ex) {}
                // Reading the when object
                try {
                    JSONArray whenArr = audObj.getJSONArray("when");
                    if (whenArr != null && whenArr.length() > 0) {
                        whenConditions = whenArr;
                    }
                } catch (Exception ex) {}
                // Reading the who object
                try {
                    JSONArray whoArr = audObj.getJSONArray("who");
                    if (whoArr != null && whoArr.length() > 0) {
                        whoConditions = whoArr;
                    }
                } catch (Exception ex) {}
                // Reading what object
                try {
                    JSONArray whatArr = audObj.getJSONArray("what");
                    if (whatArr != null && whatArr.length() > 0) {
                        whatConditions = whatArr;
                    }
                } catch (Exception ex) {}
            }
        } catch (Exception ex) {

        }

        // Reading the data object
        try {
            JSONObject dataObj = rulesJson.getJSONObject("data");
            if (dataObj != null && dataObj.length() > 0) {
                // The data object is kept as text.
                dataJson = dataObj.toString();
            }
        } catch (Exception ex) {

        }

    }


    /**
     * method to parse who condition present in rule json file
     *
     * @param whoConditionsArray json object for who condition previously parsed from rule
     * @param data               object of ContextData class containing all metric related data
     * @return result of who condition
     */
    private boolean evaluateWhoConditions(JSONArray whoConditionsArray, ContextData data) {

        //temp result object
        boolean result = false;

        try {

            // Every condition needs operand, operator, value and category; one missing any of them
            // throws and is dropped by the inner catch.
            List<Boolean> whoResult = new ArrayList<Boolean>();


            if (whoConditionsArray != null && whoConditionsArray.length() > 0 && data != null) {

                for (int i = 0; i < whoConditionsArray.length(); i++) {

                    try {


                        JSONObject object = whoConditionsArray.getJSONObject(i);


                        if (object != null) {

                            String operand = object.getString("operand");
                            String operator = object.getString("operator");
                            Object o_value = object.get("value");
                            String category = object.getString("category");

                            if ((operand != null && operand.length() > 0) && (operator != null && operator.length() > 0)) {

                                // Each condition is resolved against the metric category named in
                                // it.
                                boolean status = matchCondition(data, operand, operator, category, o_value);
                                whoResult.add(new Boolean(status));

                            }


                        }


                    } catch (Exception ex) {

                    }


                }


            }

            // All who results must pass; no results, including a null data object, means the check
            // passes.
            if (whoResult.size() > 0) {

                int count = 0;
                Iterator<Boolean> iterator = whoResult.iterator();

                while (iterator.hasNext()) {

                    Boolean local_result = iterator.next();
                    count = local_result ? count + 1 : count;
                }

                if (whoResult.size() == count) {
                    result = true;
                } else {
                    result = false;
                }


            } else {

                result = true;
            }


        } catch (Exception ex) {

        }

        return result;


    }


    /**
     * method to parse who condition present in rule json file
     *
     * @param whoConditionsArray json object for who condition previously parsed from rule
     * @param data               object of ContextData class containing all metric related data
     * @return 0 when all who conditions match, -1 when they do not, -2 when an unsupported operand is present
     */
    private int getWhoResult(JSONArray whoConditionsArray, ContextData data) {

        //temp result object
        boolean result = false;

        // Same evaluation as evaluateWhoConditions, but the boolean outcome becomes 0 for pass or
        // -1 for fail, with -2 for an operand outside the accepted set.
        try {

            List<Boolean> whoResult = new ArrayList<Boolean>();


            if (whoConditionsArray != null && whoConditionsArray.length() > 0 && data != null) {

                for (int i = 0; i < whoConditionsArray.length(); i++) {

                    try {


                        JSONObject object = whoConditionsArray.getJSONObject(i);


                        if (object != null) {

                            String operand = object.getString("operand");
                            String operator = object.getString("operator");
                            Object o_value = object.get("value");
                            String category = object.getString("category");

                            // The eight accepted operands are did, d, p, pv, r, av, ap and ac,
                            // compared ignoring case.
                            if ((operand != null && operand.length() > 0) && (operator != null && operator.length() > 0)) {

                                //If any invalid value exists in who conditions, it shouldn't be considered

                                if (operand.equalsIgnoreCase("did") || operand.equalsIgnoreCase("d") || operand.equalsIgnoreCase("p") || operand.equalsIgnoreCase("pv")) {

                                } else if (operand.equalsIgnoreCase("r") || operand.equalsIgnoreCase("av") || operand.equalsIgnoreCase("ap") || operand.equalsIgnoreCase("ac")) {

                                } else {
                                    // Returns at the first unaccepted operand, so earlier results
                                    // in the array are discarded.
                                    return -2;
                                }


                                boolean status = matchCondition(data, operand, operator, category, o_value);
                                whoResult.add(new Boolean(status));

                            }


                        }


                    } catch (Exception ex) {

                    }


                }


            }

            if (whoResult.size() > 0) {

                int count = 0;
                Iterator<Boolean> iterator = whoResult.iterator();

                while (iterator.hasNext()) {

                    Boolean local_result = iterator.next();
                    count = local_result ? count + 1 : count;
                }

                if (whoResult.size() == count) {
                    result = true;
                } else {
                    result = false;
                }


            } else {

                result = true;
            }


        } catch (Exception ex) {

        }

        // An exception before the list is combined leaves result false and returns -1.
        if (result) {

            return 0;

        } else {

            return -1;
        }


    }


    /**
     * method to check whether key exists in the analytics keys json array
     *
     * @param key event name needs to be checked in analytics keys json array
     * @return true in case it exists in analytics keys json array
     */
    private boolean hasAnalyticsKey(String key) {

        boolean result = false;
        try {

            // Scans the analytics key objects for a "key" equal to the argument ignoring case; any
            // failure, including a missing array, is caught and returns false.
            for (int i = 0; i < AnalyticsConfig.analyticsKeys.length(); i++) {
                JSONObject object = AnalyticsConfig.analyticsKeys.getJSONObject(i);

                if (object != null) {

                    String key_json = object.getString("key");
                    if (key_json.equalsIgnoreCase(key)) {
                        result = true;
                        break;
                    }

                }
            }

        } catch (Exception ex) {

        }

        return result;
    }


    /**
     * accessor methods
     */


    // Getter method to get rule id
    public String getRuleId() {
        return ruleId;
    }

    /**
     * method to set last shown time
     *
     * @param last_shown_time long time value
     */
    public void setLastShownTime(long last_shown_time) {
        this.lastShownTime = last_shown_time;
    }

    /**
     * method to set tag
     *
     * @param tag tag value to store
     */
    public void setTag(String tag) {
        this.tag = tag;

    }

    /**
     * method to update occurance of current event
     *
     * @param contextData object of ContextData class containing events metrics object
     */
    public void updateCountersForEvent(ContextData contextData) {

        try {


            // Updates every what condition whose operand equals the event name ignoring case;
            // these fields feed the state, count and since checks of evaluateWhatConditions.
            if (hasWhatConditions()) {


                if (whatConditions != null && whatConditions.length() > 0) {

                    // The conditions are collected into a new array that replaces the field once
                    // the loop finishes; an exception part way leaves the field as it was.
                    JSONArray temp_json = new JSONArray();
                    for (int i = 0; i < whatConditions.length(); i++) {

                        JSONObject whatObj = whatConditions.getJSONObject(i);

                        if (whatObj != null) {

                            String operand = whatObj.getString("operand");

                            if (operand.equalsIgnoreCase(contextData.getEventName())) {

                                //occurence
                                whatObj.put("cstate", true);
                                //count increment
                                int local_count = 0;
                                try {
                                    // A missing ccount starts at 0, so the first occurrence stores
                                    // 1; a stored 2 becomes 3.
                                    local_count = whatObj.getInt("ccount");

                                } catch (Exception ex) {

                                }

                                local_count++;
                                whatObj.put("ccount", local_count);


                                // The occurrence time is stored in seconds, the unit the since
                                // check subtracts from the current time.
                                whatObj.put("ctime", (System.currentTimeMillis()) / (1000));

                            }

                        }
                        temp_json.put(whatObj);

                    }

                    whatConditions = temp_json;

                }


            }


        } catch (Exception ex) {
        }


    }

    /**
     * method to verify whether message is eligible to show
     *
     * @param adType      type of message specified in json file
     * @param context     current application context
     * @param shownCount number of times the message was shown already
     * @param countsData  object containing counts keyed by day timestamp
     * @return true in case message is eligible to show
     */
    public boolean isEligibleToShow(String adType, Context context, int shownCount, JSONObject countsData) {


        boolean result = false;

        try {

            // The window applies only when a start date is set; the device time-zone offset is
            // added so the current time is compared in local terms.
            if (startDate > 0) {
                int offSet = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                // In a zone two hours ahead of UTC the offset adds 7,200,000 milliseconds. With a
                // start date set but no end date, every time exceeds -1 and the method returns
                // false.
                long currentTime = System.currentTimeMillis() + offSet;

                if (currentTime < startDate || currentTime > endDate) {
                    return false;
                }

            }


            boolean appInForeground = false;
            // Only IN-APP, RATING and SURVEY types depend on the foreground state.
            String foregroundPackage = getForegroundPackage(context);
            // Only IN-APP, RATING and SURVEY messages depend on the foreground state. Other types
            // skip this block and leave appInForeground false.
            if ((adType.equalsIgnoreCase("IN-APP") || adType.equalsIgnoreCase("RATING") || adType.equalsIgnoreCase("SURVEY"))
                    && foregroundPackage != null && foregroundPackage.length() > 0) {

                if (foregroundPackage.equalsIgnoreCase(context.getPackageName())) {
                    appInForeground = true;
                } else {
                    return false;
                }

            }

            //result used when the range check below fails with an exception
            boolean resultOnError;

            // "always" never limits by count, and a failure in the range check then still allows
            // showing.
            if (showMode.equalsIgnoreCase("always")) {
                resultOnError = true;
            } else {
                int limit = 0;

                try {
                    limit = Integer.parseInt(showMode);

                } catch (Exception ex) {
                }
                // A limit of 3 blocks the message once shownCount reaches 3. A limit of 0 or
                // less, including an unparsable showMode, never blocks here.
                if (limit > 0 && shownCount >= limit) {
                    return false;
                }

                // For limited or unparsable show modes a failing range check allows showing only
                // while this app is in front.
                resultOnError = appInForeground;
            }

            try {


                // The range check runs only when range status, range value and past days are all
                // non-empty.
                if (rangeStatus != null && rangeStatus.length() > 0 && rangeValue != null && rangeValue.length() > 0 && pastDays != null && pastDays.length() > 0) {


                    int rValue = 0;
                    int pastDayCount = -1;

                    try {

                        // An unparsable range value leaves 0 and an unparsable past-days value
                        // leaves -1; either skips the range check.
                        rValue = Integer.parseInt(rangeValue);

                        pastDayCount = Integer.parseInt(pastDays);
                    } catch (Exception ex) {

                    }


                    if (rValue != 0 && pastDayCount != -1) {

                        if ((countsData != null && countsData.keys() != null) && (countsData.keys().hasNext())) {

                            boolean allTime = false;

                            // Zero past days means every day's count is summed.
                            if (pastDayCount == 0) {
                                allTime = true;
                            }

                            //calculating dates to client time when its not all time

                            boolean needCheckAll = true;

                            Date startCalDate = null;
                            Date endCalDate = null;

                            if (!allTime) {

                                Calendar endCalendar = Calendar.getInstance();
                                endCalendar.setTime(new Date());

                                // End of the window is today's local midnight, the form the count
                                // keys are expected to have.
                                endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                endCalendar.set(Calendar.MINUTE, 0);
                                endCalendar.set(Calendar.SECOND, 0);
                                endCalendar.set(Calendar.MILLISECOND, 0);

                                endCalDate = endCalendar.getTime();

                                //start date is (pastDayCount - 1) days before today
                                Calendar startCalendar = Calendar.getInstance();
                                startCalendar.setTime(endCalDate);

                                // With past days 7 the start is six days before today's midnight,
                                // covering seven days; with 1 start equals end and only today's
                                // key is counted.
                                startCalendar.add(Calendar.DAY_OF_MONTH, (pastDayCount - 1) * (-1));

                                startCalDate = startCalendar.getTime();

                                if (startCalDate.getTime() == endCalDate.getTime()) {
                                    needCheckAll = false;

                                }


                            }


                            int countValue = 0;

                            Iterator<String> iterator = countsData.keys();

                            while (iterator.hasNext()) {

                                String key = iterator.next();

                                // Keys must be millisecond timestamps; a non-numeric key throws
                                // and ends the range check with resultOnError.
                                long keyDate = Long.parseLong(key);


                                boolean needProcess = false;


                                if (allTime) {

                                    needProcess = true;
                                } else {
                                    if (keyDate == endCalDate.getTime()) {

                                        needProcess = true;
                                    } else {

                                        if (needCheckAll) {


                                            // Any key at or after the start date is summed,
                                            // including keys later than today.
                                            if (keyDate >= startCalDate.getTime()) {

                                                needProcess = true;
                                            } else {
                                                needProcess = false;
                                            }


                                        }
                                    }


                                }


                                if (needProcess) {


                                    try {

                                        // A count that is not an integer is skipped.
                                        int count = countsData.getInt(keyDate + "");


                                        countValue = countValue + count;

                                    } catch (Exception ex) {

                                    }


                                }


                            }


                            // lt requires the summed count to stay below the range value: counts 3
                            // and 2 with value 5 give 5, which blocks the message. gt requires it
                            // to exceed the value.
                            if (rangeStatus.equalsIgnoreCase("lt")) {


                                if (countValue >= rValue) {

                                    return false;
                                }


                            } else if (rangeStatus.equalsIgnoreCase("gt")) {


                                if (countValue <= rValue) {
                                    return false;
                                }
                            }


                        }


                    }

                }

                // Reached when every check passed or was skipped.
                result = true;

            } catch (Exception ex) {

                result = resultOnError;

            }

        } catch (Exception ex) {
            // Any failure outside the range check, such as a null type or context, makes the
            // message ineligible.
            result = false;

        }

        return result;
    }

    /**
     * method to get interval value specified in content json
     *
     * @return long interval value in milli secs
     */
    public long getIntervalMillis() {

        //temp result variable
        long result = -1;

        try {

            // Converts interval by unit hh, mm or ss: 2 mm gives 120,000 milliseconds. Any other
            // or empty unit returns -1.
            if (intervalUnit != null && intervalUnit.length() > 0) {
                switch (intervalUnit) {
                    case "hh":
                        result = interval * 60 * 60 * 1000;
                        break;
                    case "mm":
                        result = interval * 60 * 1000;
                        break;
                    case "ss":
                        result = interval * 1000;
                        break;
                }
            }

        } catch (Exception ex) {
        }

        return result;

    }


    /**
     * Counts each audience part that is present and requires all of them to pass: with what and
     * who present and who failing, 1 of 2 passes and the rule does not match. With none present 0
     * equals 0 and it matches; every present part is evaluated, with no early exit.
     */
    public boolean isMatching(ContextData data) {

        boolean result = false;
        try {


            //counters for conditions to be satisfied and actually satisfied
            int satisfied_conditions = 0;
            int total_conditions = 0;

            result = true;

            boolean has_what = hasWhatConditions();
            boolean has_where = hasWhereConditions();
            // Schedule counts as present when any scheduling setting exists, not only when
            // when-conditions do.
            boolean has_when = hasSchedule();
            boolean has_who = hasWhoConditions();


            if (has_what) {

                total_conditions++;


                if (matchesWhatConditions(data)) {

                    satisfied_conditions++;


                }


            }

            if (has_where) {

                total_conditions++;

                if (matchesWhereConditions(data)) {

                    satisfied_conditions++;


                }


            }

            if (has_when) {
                total_conditions++;

                if (isWithinSchedule()) {

                    satisfied_conditions++;


                }


            }


            if (has_who) {

                total_conditions++;

                if (matchesWhoConditions(data)) {

                    satisfied_conditions++;


                }
            }

            if (total_conditions == satisfied_conditions) {

                result = true;
            } else {

                result = false;

            }

        } catch (Exception ex) {

            result = false;

        }

        return result;

    }

    // Getter method to get message type
    public String getType()
    {
        return type;
    }

    /**
     * method to get matching results
     *
     * @param contextData object containing specific metrics
     * @return true in case it matches with where conditions object
     */
    public boolean matchesWhereConditions(ContextData contextData) {
        //temp result variable
        boolean result = false;

        try {
            // Checking where conditions object exists
            if (whereConditions != null && whereConditions.length() > 0) {
                // Returning the result of evaluation
                if (whereConditions != null && whereConditions.length() > 0) {
                    // The where evaluator adds its own empty-list rule: an empty location type
                    // passes.
                    result = evaluateWhereConditions(whereConditions, contextData);
                }
            } else {
                result = true;
            }
        } catch (Exception ex) {}
        return result;
    }

    // Getter method to get rule (json) content
    public JSONObject getRawJson() {
        return rawJson;
    }

    /**
     * method to get matching results
     *
     * @param contextData object containing specific metrics
     * @return true in case it matches with what conditions object
     */
    public boolean matchesWhatConditions(ContextData contextData) {
        boolean result = false;
        try {
            // Checking what conditions object exists
            if (whatConditions != null && whatConditions.length() > 0) {
                if (whatConditions != null && whatConditions.length() > 0) {
                    // Event name and event data come from the ContextData and feed the what
                    // evaluator directly.
                    result = evaluateWhatConditions(whatConditions, contextData.getEventName(), contextData.getEventData());
                }

            } else {
                result = true;
            }
        } catch (Exception ex) {}
        return result;
    }

    // Checking whether schedule is specified
    public boolean hasSchedule() {
        boolean result = false;
        try {
            result = true;
            // Returns false only when none of when-conditions, allweek, allday, a non-empty days
            // list or both hours is set.
            if ((whenConditions == null || whenConditions.length() <= 0) && !allWeek && !allDay && !allWeek && !(days != null && days.size() > 0) && !allDay && !(startHour != -1 && endHour != -1)) {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * method to get matching results
     *
     * @param contextData object containing specific metrics
     * @return true in case it matches with who conditions object
     */
    public boolean matchesWhoConditions(ContextData contextData) {
        boolean result = false;
        try {
            // Checking who conditions object exists
            if (whoConditions != null && whoConditions.length() > 0) {
                if (whoConditions != null && whoConditions.length() > 0) {
                    result = evaluateWhoConditions(whoConditions, contextData);
                }
            } else {
                result = true;
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Returns 0 when there are no who conditions, otherwise the code from getWhoResult.
     */
    public int getWhoMatchCode(ContextData contextData) {
        int result = 0;
        try {
            // Checking who conditions object exists
            if (whoConditions != null && whoConditions.length() > 0) {
                if (whoConditions != null && whoConditions.length() > 0) {
                    result = getWhoResult(whoConditions, contextData);
                }
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * method to check whether schedule conditions passed
     *
     * @return true in case it gets satisfied
     */
    public boolean isWithinSchedule() {
        // Variable to store the final result
        boolean result = false;
        // Variable to keep track of whether days specified satisfied
        boolean isDayVerified = false;
        // Variable to keep track of whether hours specified satisfied
        boolean isHourVerified = false;
        // Variable to keep track of whether rule is eligible
        boolean isEligible = false;
        try {
            Calendar calendar = Calendar.getInstance();
            // Checking whether time is found for days
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Days hold weekday numbers counted from 0; adding 1 matches Calendar.DAY_OF_WEEK,
            // where Sunday is 1, so 0 means Sunday. Without allweek and with no days list the
            // iteration throws and the method returns false.
            if (!allWeek) {
                Iterator<Integer> iterator = days.iterator();
                // Iterating for day
                while (iterator.hasNext()) {
                    int value = iterator.next() + 1;
                    if (day == value) {
                        isDayVerified = true;
                        break;
                    }
                }
            } else {
                isDayVerified = true;
            }
            // Checking whether opted for all day
            if (allDay) {
                // Setting the flag to true
                isHourVerified = true;
            } else {
                // Checking whether hours are matching
                if (startHour != -1) {
                    // Accepts hours inclusively from start to end: 9 to 17 accepts 17:45. Without
                    // allday both hours must be set or no hour passes.
                    if (currentHour >= startHour) {
                        if (endHour != -1) {
                            if (currentHour <= endHour) {
                                isHourVerified = true;
                            }
                        }
                    }
                }
            }

            // When-conditions, if present, add their any-range-matches test on top of the day and
            // hour checks.
            if ((whenConditions != null && whenConditions.length() > 0)) {
                if (whenConditions != null && whenConditions.length() > 0) {
                    isEligible = evaluateWhenConditions(whenConditions);
                }
            } else {
                isEligible = true;
            }

            // Day, hour and when-conditions must all pass.
            if (isDayVerified && isHourVerified && isEligible) {
                result = true;
            }
        } catch (Exception ex) {

        }
        return result;
    }

    // Public accessor method to check whether where conditions found
    public boolean hasWhereConditions() {
        boolean result = false;
        try {
            if (whereConditions != null && whereConditions.length() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {}
        return result;
    }

    // Public accessor method to check whether what conditions found
    public boolean hasWhatConditions() {
        boolean result = false;
        try {
            if (whatConditions != null && whatConditions.length() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {}
        return result;
    }

    // Public accessor method to check whether who conditions found
    public boolean hasWhoConditions() {
        boolean result = false;
        try {
            if (whoConditions != null && whoConditions.length() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * method to check whether message got expired
     *
     * @return true in case got expired
     */
    public boolean isExpired() {
        boolean result = false;
        try {
            // Checking whether both of them found
            if (!(endDate <= 0 || startDate <= 0)) {
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                long currTime = System.currentTimeMillis() + offset;
                if (currTime > endDate) {
                    result = true;
                }
            }
        } catch (Exception ex) {}
        return result;
    }


    /**
     * Returns -1 for "always", the parsed number otherwise, and 0 when the show mode is empty or
     * not a number.
     */
    public int getShowLimit() {
        int limit = 0;

        try {
            if (showMode.equalsIgnoreCase("always")) {
                limit = -1;
            } else {
                limit = Integer.parseInt(showMode);
            }
        } catch (Exception ex) {

        }

        return limit;
    }
}
