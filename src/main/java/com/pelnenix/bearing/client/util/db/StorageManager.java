/*
 * Holds one SQLiteOpenHelper for storage.db, built from the application context that
 * ApplicationDelegate keeps, and hands out wrappers over its writable database. getInstance
 * rebuilds the manager, closing the old helper, whenever that context is no longer the one it was
 * built with.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The app database, opened with the application context.
 */
public final class StorageManager {

    /**
     * Run in order only when storage.db is first created; with the version fixed at 1 and an empty
     * onUpgrade, an edit here never reaches a database that already exists. Both attachments and
     * http_retry keep one row per (event_oid, oid): a second insert deletes the first row and adds
     * a new one with a new _id.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE events (oid TEXT PRIMARY KEY, attendee_attachments_api TEXT)",
            "CREATE TABLE organizations (pk INTEGER PRIMARY KEY, oid TEXT, organization_name TEXT,"
                    + " featured TEXT, is_sponsor TEXT, location_name TEXT, location_oid TEXT,"
                    + " sponsorship_level_oid TEXT)",
            "CREATE TABLE sponsorship_levels (oid TEXT PRIMARY KEY, name TEXT)",
            "CREATE TABLE locations (oid TEXT PRIMARY KEY, name TEXT)",
            "CREATE TABLE assets (entity_table_name TEXT, entity_record_oid TEXT, asset_type TEXT,"
                    + " asset_url TEXT)",
            "CREATE TABLE group_restrictions (group_oid TEXT, entity_table_name TEXT,"
                    + " entity_record_oid TEXT)",
            "CREATE TABLE user_groups (oid TEXT PRIMARY KEY)",
            "CREATE TABLE attendees (oid TEXT PRIMARY KEY, name TEXT, contact_id TEXT,"
                    + " sort_index INTEGER, visible_on_attendee_list TEXT)",
            "CREATE TABLE contacts (oid TEXT PRIMARY KEY, is_linkedin_connection TEXT)",
            // The sync job sends the same rows again: a known oid replaces its row.
            "CREATE TABLE attachments (_id INTEGER PRIMARY KEY, event_oid TEXT, oid TEXT, kind TEXT,"
                    + " name TEXT, url TEXT, updated_at TEXT, last_sync TEXT,"
                    + " UNIQUE (event_oid, oid) ON CONFLICT REPLACE)",
            "CREATE TABLE http_retry (_id INTEGER PRIMARY KEY, event_oid TEXT, oid TEXT, url TEXT,"
                    + " method TEXT, body TEXT, UNIQUE (event_oid, oid) ON CONFLICT REPLACE)",
    };

    /**
     * Shared by all callers; read and replaced only inside the synchronized getInstance.
     */
    private static StorageManager instance;

    /**
     * Kept so that getInstance can tell when the application context has changed.
     */
    private final Context context;
    private final SQLiteOpenHelper helper;

    private StorageManager(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, "storage.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The manager of the running application's database.
     */
    public static synchronized StorageManager getInstance() {
        final Context current = ApplicationDelegate.getContext();
        // A different context, as when a new Application is created, gets a fresh helper, and the
        // helper opened for the old one is closed.
        if (instance == null || instance.context != current) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new StorageManager(current);
        }
        return instance;
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // A new wrapper each call; the helper opens the database on first use and returns the same
        // open database afterwards.
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }
}
