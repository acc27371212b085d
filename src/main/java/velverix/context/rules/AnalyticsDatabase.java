package velverix.context.rules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import velverix.context.utility.Logger;

/**
 * The SDK's local store: one SQL table of CampaignRecord rows, the record's table name kept in
 * the column "name".
 */
public class AnalyticsDatabase extends SQLiteOpenHelper {

    public enum TableType {
        ECachedApiCallsTbl, EAppPushCmpTbl, EAppInAppCmpTbl, EAppRatingCmpTbl, EAppSurveyCmpTbl,
        EAppFeedbackCmpTbl, EAppAtRiskCmpTbl, EAppFunnelCmpTbl, ECampaignHistoryTbl,
        EInterestFrequentTbl, ELocationFrequentTbl, EGeoFrequentTbl, EWifiFrequentTbl,
        EUserProfileTbl, EGenderFrequentTbl, ETrackedEventsTbl
    }

    private static final String DB_NAME = "velverix_sdk.db";
    private static final String TABLE = "records";
    private static final String[] COLUMNS = {"_id", "name", "data", "value", "time", "createdtime",
            "timestamp", "urltype", "lastused", "status", "showncount", "lastdisplaytime", "pushflag",
            "receivedflag", "tag", "lastshowntime"};

    private static AnalyticsDatabase instance = null;
    private static boolean debugEnabled = false;
    private final Context appContext;

    private AnalyticsDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        this.appContext = context;
    }

    /**
     * One instance per application context.
     */
    public static synchronized AnalyticsDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AnalyticsDatabase(appContext);
        }
        return instance;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data TEXT,"
                + " value TEXT, time INTEGER, createdtime INTEGER, timestamp INTEGER, urltype INTEGER,"
                + " lastused INTEGER, status INTEGER, showncount INTEGER, lastdisplaytime INTEGER,"
                + " pushflag INTEGER, receivedflag INTEGER, tag TEXT, lastshowntime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Records of one table, oldest first; limit 0 means all, orderBy "" means insertion order.
     */
    public List<CampaignRecord> getRecords(TableType type, int limit, String orderBy) {
        return select("name = ?", new String[]{type.toString()},
                (orderBy == null || orderBy.length() == 0) ? "_id" : orderBy, limit > 0 ? String.valueOf(limit) : null);
    }

    public List<CampaignRecord> getAllRecords() {
        return select(null, null, "_id", null);
    }

    /**
     * The campaigns that can be shown: push, in-app, rating and survey records.
     */
    public List<CampaignRecord> getAllCampaigns() {
        return select("name IN (?, ?, ?, ?)", new String[]{TableType.EAppPushCmpTbl.toString(),
                TableType.EAppInAppCmpTbl.toString(), TableType.EAppRatingCmpTbl.toString(),
                TableType.EAppSurveyCmpTbl.toString()}, "_id", null);
    }

    public List<CampaignRecord> query(String selection, String[] selectionArgs, String orderBy) {
        return select(selection, selectionArgs, orderBy == null ? "_id" : orderBy, null);
    }

    public synchronized long insert(CampaignRecord record) {
        long id = getWritableDatabase().insert(TABLE, null, toValues(record));
        record.setId(id);
        if (debugEnabled) {
            Logger.debug("AnalyticsDatabase insert " + record.getTableName() + " : " + id);
        }
        return id;
    }

    public long insertRecord(CampaignRecord record) {
        return insert(record);
    }

    public synchronized int update(CampaignRecord record) {
        return getWritableDatabase().update(TABLE, toValues(record), "_id = ?",
                new String[]{String.valueOf(record.getId())});
    }

    public synchronized int delete(CampaignRecord record) {
        if (debugEnabled) {
            Logger.debug("AnalyticsDatabase delete " + record.getTableName() + " : " + record.getId());
        }
        return getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(record.getId())});
    }

    public int deleteRecord(CampaignRecord record) {
        return delete(record);
    }

    private synchronized List<CampaignRecord> select(String selection, String[] args, String orderBy, String limit) {
        List<CampaignRecord> records = new ArrayList<CampaignRecord>();
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                CampaignRecord r = new CampaignRecord();
                r.setId(c.getLong(0));
                r.setTableName(c.getString(1));
                r.setData(c.getString(2));
                r.setValue(c.getString(3));
                r.setTime(c.getLong(4));
                r.setCreatedTime(c.getLong(5));
                r.setTimestamp(c.getLong(6));
                r.setUrlType(c.getInt(7));
                r.setLastUsed(c.getInt(8));
                r.setStatus(c.getLong(9));
                r.setShownCount(c.getInt(10));
                r.setLastDisplayTime(c.getLong(11));
                r.setPushFlag(c.getInt(12));
                r.setReceivedFlag(c.getInt(13));
                r.setTag(c.getString(14));
                r.setLastShownTime(c.getLong(15));
                records.add(r);
            }
        } finally {
            c.close();
        }
        return records;
    }

    private ContentValues toValues(CampaignRecord r) {
        ContentValues v = new ContentValues();
        v.put("name", r.getTableName());
        v.put("data", r.getData());
        v.put("value", r.getValue());
        v.put("time", r.getTime());
        v.put("createdtime", r.getCreatedTime());
        v.put("timestamp", r.getTimestamp());
        v.put("urltype", r.getUrlType());
        v.put("lastused", r.getLastUsed());
        v.put("status", r.getStatus());
        v.put("showncount", r.getShownCount());
        v.put("lastdisplaytime", r.getLastDisplayTime());
        v.put("pushflag", r.getPushFlag());
        v.put("receivedflag", r.getReceivedFlag());
        v.put("tag", r.getTag());
        v.put("lastshowntime", r.getLastShownTime());
        return v;
    }
}
