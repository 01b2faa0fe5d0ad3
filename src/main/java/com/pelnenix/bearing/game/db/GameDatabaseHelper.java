/*
 * Opens game.db and, on first creation, builds one identically shaped table for each name in
 * TABLES.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The game database: one table for each kind of record that the game services send.
 */
public class GameDatabaseHelper {

    private static final String[] TABLES = {"achievements", "categories", "game_info",
            "rule_actions", "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper helper;

    public GameDatabaseHelper(Context context) {
        helper = new SQLiteOpenHelper(context, "game.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // AUTOINCREMENT keeps _id values growing and never reused, so a table's first
                    // two inserts get ids 1 and 2; the UNIQUE oid makes a second row with the same
                    // oid fail with a constraint error.
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " oid TEXT NOT NULL UNIQUE, data TEXT)");
                }
            }

            // Empty: with the version at 1, changes to TABLES only affect newly created databases.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }
}
