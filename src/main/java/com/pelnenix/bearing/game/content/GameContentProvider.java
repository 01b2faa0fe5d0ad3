/*
 * Exposes the game tables through an Android content provider. A static UriMatcher maps
 * "game/<table>/", "game/<table>/#" and "game/update/<table>/" paths to integer codes, and
 * getTableName turns each code into a table name. query, insert, update, delete and bulkInsert all
 * resolve the table this way and run on the database from the static helper set in onCreate, so
 * onCreate must run before any data call. Insert, update, delete and bulkInsert send a change
 * notification on the request URI when they succeed; unmatched URIs raise
 * IllegalArgumentException.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;

import java.util.ConcurrentModificationException;

/**
 * Content Provider for the minimal data that should be read or updated by
 * game/gamification services/apps asynchronously.
 *
 */
public class GameContentProvider extends ContentProvider {

    /**
     * Static, so it is shared by every provider instance; each data method dereferences it without
     * a null check.
     */
    private static GameDatabaseHelper database;

    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Used both to register the match patterns and to build URIs in getUri and getUpdateUri, so
     * both always agree.
     */
    private static final String AUTHORITY = "com.pelnenix.appPDjlhG6SdE.game.provider";
    // a content URI pattern matches content URIs using wildcard characters:
    // *: Matches a string of any valid characters of any length.
    // #: Matches a string of numeric characters of any length.

    // URI welformed for returning all rows of a specific table
    private static final int GAME_ACHIEVEMENTS_ALL = 100;
    private static final int GAME_CATEGORIES_ALL = 101;
    private static final int GAME_INFO_ALL = 102;
    private static final int GAME_RULE_ACTIONS_ALL = 103;
    private static final int PLAYER_PROGRESS_ALL = 104;
    private static final int PLAYER_ALL = 105;
    private static final int PLAYER_ACTIONS_ALL = 106;
    // welformed for returning single row using a "#" wildcard
    private static final int GAME_ACHIEVEMENTS_ID = 200;
    private static final int GAME_CATEGORIES_ID = 201;
    private static final int GAME_INFO_ID = 202;
    private static final int GAME_RULE_ACTIONS_ID = 203;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_ACTIONS_ID = 206;
    // welformed for update methods - always overwrite previous content in DB
    private static final int PLAYER_PROGRESS_UPDATE = 304;
    /**
     * getType only distinguishes these two update codes; they resolve to the same tables as the
     * read codes.
     */
    private static final int PLAYER_UPDATE = 305;


    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH is returned for any path not registered below, which getTableName turns into an
        // exception.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // URIs used for read queries
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), GAME_ACHIEVEMENTS_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), GAME_ACHIEVEMENTS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), GAME_CATEGORIES_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), GAME_CATEGORIES_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), GAME_RULE_ACTIONS_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), GAME_RULE_ACTIONS_ID);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        // URIs used for updates
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS_ALL);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);

    }

    /**
     * Returns base path: "game/&lt;tableName&gt;/".
     */
    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    private static String getItemBasePath(String tableName) {
        // "#" matches a single numeric path segment.
        return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }

    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    /**
     * Resolves to the same table as getUri but gets a distinct type string from getType.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        // Each new instance replaces the shared static helper.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Throws for an unknown URI before the database is touched.
        String tableName = getTableName(uri);

        Cursor cursor;

        final SQLiteDatabaseHolder db = database.getWritableDatabase();

        // No grouping or having clause; the id segment of an item URI is not added to the
        // selection.
        cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

        if (cursor != null) {
            final ContentResolver contentResolver = getContentResolver();

            if (contentResolver != null) {
                // Lets observers of this cursor hear the notifyChange calls made by the write
                // methods.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // determine what 'type' of data this is.
        String type;
        // Read URIs and unmatched URIs both yield null here; unlike getTableName, nothing is
        // thrown.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE: type="playerProgressUpdateType"; break;
            case PLAYER_UPDATE: type="playerUpdateType"; break;
            default: type = null;
        }
        return type;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        // A negative row id is treated as a failed insert.
        long rowId = db.insert(tableName, null, values);

        // On failure the caller gets Uri.EMPTY rather than null, and no notification is sent.
        Uri rowUri = Uri.EMPTY;

        if (rowId >= 0) {
            rowUri = ContentUris.withAppendedId(getUri(tableName), rowId);
            notifyChange(uri);
        }

        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowCount = 0;

        // Delete failures are logged and thrown to the caller, without a notification.
        try {
            rowCount = db.delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
            // Only the message is logged; the original exception reaches the caller unchanged.
            throw e;
        }

        // Deletes matching zero rows send no notification.
        if (rowCount > 0) {
            notifyChange(uri);
        }

        return rowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        int rowCount = 0;
        final SQLiteDatabaseHolder db = database.getWritableDatabase();

        // Every row matching the selection is overwritten with the given values.
        rowCount = db.update(tableName, values, selection, selectionArgs);

        if (rowCount > 0) {
            notifyChange(uri);
        }

        return rowCount;
    }

    /**
     * @return the number of items that were inserted before the first failed insert.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        final SQLiteDatabaseHolder db = database.getWritableDatabase();

        // All inserts share one transaction, so they are committed together.
        db.beginTransaction();

        try {
            int rowCount = 0;

            for (ContentValues value : values) {
                // If this throws, setTransactionSuccessful is never reached, the finally block
                // ends the transaction without it, and the exception propagates.
                long rowId = db.insertOrThrow(tableName, null, value);

                // do not continue inserting any items if one of them fails
                if (rowId < 0) {
                    // Stops at the first negative id, keeping earlier rows: with five values where
                    // the third fails, rowCount is 2 and those two rows are committed.
                    break;
                }

                rowCount++;
            }

            // rowCount starts at zero and only grows, so every non-throwing path commits and
            // notifies, including an empty array that returns 0.
            if (rowCount >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }

            return rowCount;
        } finally {
            // Runs on both the normal return and an exception.
            db.endTransaction();
        }
    }

    /**
     * The ALL, ID and UPDATE codes of one table map to the same table name.
     */
    private String getTableName(Uri uri) {
        String tableName = null;

        // return only the table name mapped to the URI
        switch (uriMatcher.match(uri)) {
            // those are related to read queries
            case GAME_ACHIEVEMENTS_ALL:
            case GAME_ACHIEVEMENTS_ID: tableName = "achievements"; break;
            case GAME_CATEGORIES_ALL:
            case GAME_CATEGORIES_ID: tableName = "categories"; break;
            case GAME_INFO_ALL:
            case GAME_INFO_ID: tableName = "game_info"; break;
            case GAME_RULE_ACTIONS_ALL:
            case GAME_RULE_ACTIONS_ID: tableName = "rule_actions"; break;
            case PLAYER_PROGRESS_ALL:
            case PLAYER_PROGRESS_ID: tableName = "player_progress"; break;
            case PLAYER_ALL:
            case PLAYER_ID: tableName = "player"; break;
            case PLAYER_ACTIONS_ALL:
            case PLAYER_ACTIONS_ID: tableName = "player_actions"; break;

            // those are related to update queries
            case PLAYER_PROGRESS_UPDATE: tableName = "player_progress"; break;
            case PLAYER_UPDATE: tableName = "player"; break;
            // URI not mapped - throw exception
            default: throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return tableName;
    }

    private ContentResolver getContentResolver() {
        // getContext() can be null, so callers must handle a null resolver.
        return getContext() == null ? null : getContext().getContentResolver();
    }

    private void notifyChange(final Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                // A ConcurrentModificationException here is swallowed so the write still returns
                // its result.
                resolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ex) {
                // ignored
            }
        }
    }
}
