/*
 * Defines the SQLite schema behind the ad provider: an ads table keyed by ad_id, four event tables
 * (cached, played, impressions, favorited) that each hold an ad_id, and join strings that pair
 * each event table with ads. SQLiteOpenHelper calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is below the one passed to the constructor. onUpgrade rebuilds
 * by dropping every table and calling onCreate, so stored rows are discarded, not migrated.
 * AdsProvider reads the table and join names to pick a source for each URI.
 */
package com.melverex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melverex.util.LogUtils;

/**
 * Creates, updates and deletes Melverex's SQLite database.
 * 
 */
public class AdsDatabase extends SQLiteOpenHelper {
    /**
     * SQLite database name
     */
    private static final String sDatabaseName = "advertisements.db";

    /**
     * SQLite databases version
     */
    private static final int sDatabaseVersion = 2;

    /**
     * Log tag.
     */
    private static final String TAG = LogUtils.makeLogTag(AdsDatabase.class);

    /**
     * AdsDatabase constructor which sets database name and version.
     * 
     * @param context Application context.
     */
    public AdsDatabase(Context context) {
        // No cursor factory is passed, so default cursors are used; the file is only opened on the
        // first getReadableDatabase or getWritableDatabase call.
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    /**
     * Package-visible names shared with AdsProvider, which chooses among the plain tables and the
     * joins per URI.
     */
    interface Tables {
        String ADS = "ads";
        String CACHED_ADS = "cached";
        String RECENTLY_PLAYED_ADS = "played";
        String AD_IMPRESSIONS = "impressions";
        String FAVORITED_ADS = "favorited";

        // Convenience definitions for NNNN_JOIN_YYYY
        String CACHED_ADS_JOIN_ADS = CACHED_ADS + " LEFT OUTER JOIN " + ADS + " USING (ad_id)";

        String RECENTLY_PLAYED_JOIN_ADS = RECENTLY_PLAYED_ADS + " LEFT OUTER JOIN " + ADS
                + " USING (ad_id)";

        String AD_IMPRESSIONS_JOIN_ADS = AD_IMPRESSIONS + " LEFT OUTER JOIN " + ADS
                + " USING (ad_id)";
        String FAVORITED_ADS_JOIN_ADS = FAVORITED_ADS + " LEFT OUTER JOIN " + ADS
                + " USING (ad_id)";
    }

    /**
     * Create ads, cached, played, impressions and favorited tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGD(TAG, "Creating database tables...");

        // Create advertisement table
        StringBuilder builder = new StringBuilder();
        // The UNIQUE (ad_id) ON CONFLICT REPLACE clause at the end makes a second insert with the
        // same ad_id delete the old row and write the new one with a fresh _id, instead of
        // failing.
        builder.append("CREATE TABLE ").append(Tables.ADS).append(" (");
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append("ad_id").append(" TEXT NOT NULL,");
        builder.append("name").append(" TEXT, ");
        builder.append("title").append(" TEXT, ");
        builder.append("length").append(" INTEGER, ");        
        builder.append("icon_url").append(" TEXT, ");
        builder.append("cover_art_url").append(" TEXT,");
        builder.append("audio_string_url").append(" TEXT, ");
        builder.append("expiration_date").append(" INTEGER, ");
        builder.append("rate_lim_min_interval").append(" INTEGER, ");
        builder.append("rate_lim_max_daily").append(" INTEGER, ");
        builder.append("rate_lim_max_weekly").append(" INTEGER, ");    
        // SQLite has no boolean type, so these flag columns and the play_for_* columns hold
        // integer values.
        builder.append("is_pre_roll").append(" INTEGER, ");
        builder.append("is_in_stream").append(" INTEGER, ");
        builder.append("inter_calendar").append(" TEXT, ");
        builder.append("inter_call").append(" TEXT, ");
        builder.append("inter_sms").append(" TEXT, ");
        builder.append("inter_sms_txt").append(" TEXT, ");
        builder.append("inter_reminder").append(" TEXT, ");
        builder.append("inter_web").append(" TEXT, ");
        builder.append("inter_map").append(" TEXT, ");
        builder.append("download_id").append(" INTEGER,");
        builder.append("download_status").append(" INTEGER, ");
        builder.append("downloaded_at").append(" INTEGER, ");
        builder.append("audio_filename").append(" TEXT, ");
        builder.append("serialized_entity").append(" TEXT, ");
        builder.append("created_at").append(" INTEGER, ");
        builder.append("updated_at").append(" INTEGER, ");
        builder.append("play_for_live").append(" INTEGER, ");
        builder.append("play_for_od").append(" INTEGER, ");
        builder.append("UNIQUE (").append("ad_id").append(") ON CONFLICT REPLACE)");

        db.execSQL(builder.toString());        
        
        // Create cached advertisement table
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(Tables.CACHED_ADS).append(" (");
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("ad_id").append(" TEXT NOT NULL ");
        // Appends the shared reference clause after the NOT NULL, so the column reads "ad_id TEXT
        // NOT NULL REFERENCES cached(ad_id), ".
        builder.append(References.AD_ID).append(", ");
        builder.append("station_id").append(" TEXT NOT NULL, ");
        builder.append("cached_at").append(" INTEGER, ");
        // Uniqueness is on the pair, so one ad cached for two stations keeps two rows, while
        // caching it again for the same station replaces that row.
        builder.append("UNIQUE (").append("ad_id");
        builder.append(" , ").append("station_id").append(")");
        builder.append(" ON CONFLICT REPLACE)");

        db.execSQL(builder.toString());        
        
        // Create recently played advertisement table
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(Tables.RECENTLY_PLAYED_ADS).append(" (");
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("ad_id").append(" TEXT NOT NULL ");
        builder.append(References.AD_ID).append(", ");
        builder.append("station_id").append(" TEXT, ");
        builder.append("played_at").append(" INTEGER, ");
        // Only one row per ad_id is kept, so recording the same ad again replaces its row and
        // played_at holds the latest value.
        builder.append("UNIQUE (").append("ad_id").append(")");
        builder.append(" ON CONFLICT REPLACE)");

        db.execSQL(builder.toString());
        
        // Create ad impressions table
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(Tables.AD_IMPRESSIONS).append(" (");
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");        
        builder.append("ad_id").append(" TEXT NOT NULL ").append(References.AD_ID);
        builder.append(", ").append("station_id").append(" TEXT, ");
        builder.append("started_at").append(" INTEGER, ");
        builder.append("finished_at").append(" INTEGER, ");
        // _id is already the autoincrement primary key, so an ordinary insert never hits this
        // constraint and each impression stays its own row.
        builder.append("UNIQUE (").append("_id").append(")");
        builder.append(" ON CONFLICT REPLACE)");

        db.execSQL(builder.toString());     
        
        // Create favorited_ads table
        builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(Tables.FAVORITED_ADS).append(" (");
        builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // Unlike the cached, played and impressions tables, ad_id here carries no reference
        // clause.
        builder.append("ad_id").append(" TEXT NOT NULL, ");
        builder.append("station_name").append(" TEXT, ");
        builder.append("played_ad").append(" INTEGER, ");
        builder.append("UNIQUE (").append("ad_id").append(")");
        builder.append(" ON CONFLICT REPLACE)");

        db.execSQL(builder.toString()); 
    }

    /**
     * Upgrades database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGD(TAG, "Upgrading database from v." + oldVersion + " to v." + newVersion + " ...");
        // If upgrading from a different version, delete all tables and create them again
        if (sDatabaseVersion != oldVersion) {
            LogUtils.LOGW(TAG, "Deleting old data during upgrade");

            db.execSQL("DROP TABLE IF EXISTS " + Tables.ADS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.CACHED_ADS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.RECENTLY_PLAYED_ADS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.AD_IMPRESSIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.FAVORITED_ADS);

            onCreate(db);
        }
        
        LogUtils.LOGD(TAG, "Upgrade completed");
    }
    
    /**
     * Reference clause inserted after the ad_id column of the cached, played and impressions
     * tables.
     */
    private interface References {
        String AD_ID = "REFERENCES cached(ad_id)";
    }
    
    /**
     * Delete existing database (erase the data)
     */
    public static void deleteDatabase(Context context) {
        LogUtils.LOGD(TAG, "Deleting database...");
        // Removes the whole database file, unlike onUpgrade, which drops tables inside it; being
        // static, it needs no helper instance.
        context.deleteDatabase(sDatabaseName);
    }
}
