/*
 * Serves one event-scoped table of the app database for a content provider subclass, using
 * StorageManager's writable database. Query, update and delete wrap the caller's selection with a
 * filter on the URI's first path segment. Insert writes that segment into event_oid itself. Every
 * write that changes rows notifies the URI, which query registers its cursors on.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Provider of one table of the app database whose rows belong to events. URIs have the form
 * &lt;authority&gt;/&lt;eventOid&gt;/&lt;path&gt;, and every operation reaches only the rows of
 * that event (the event_oid column).
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    public abstract String getTableName();

    /**
     * Column of the inserted values whose value insert appends to the URI it returns.
     */
    public abstract String getOidColumn();

    protected static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid)
                .appendPath(path);
    }

    /**
     * The where clause for the rows that the URI names within its event; by default the given one.
     */
    protected String whereClauseForUri(Uri uri, String fullWhere) throws IllegalArgumentException {
        return fullWhere;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final Cursor cursor = database().query(getTableName(), projection,
                eventWhere(uri, selection), eventArgs(uri, selectionArgs), null, null, sortOrder);
        // Registers the URI so that the notifyChange calls of insert, update and delete refresh
        // this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues(values);
        // Put after copying the caller's values, so the URI's event always wins over any event_oid
        // the caller sent.
        row.put("event_oid", uri.getPathSegments().get(0));
        // A negative row id means the insert failed; observers are then not notified.
        if (database().insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return uri.buildUpon().appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = database().update(getTableName(), values, eventWhere(uri, selection),
                eventArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = database().delete(getTableName(), eventWhere(uri, selection),
                eventArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static SQLiteDatabaseHolder database() {
        return StorageManager.getInstance().getWritableDatabase();
    }

    private String eventWhere(Uri uri, String selection) {
        final String where = whereClauseForUri(uri, selection);
        // Parentheses keep an OR in the selection from reaching rows of other events; e.g. "oid =
        // ?" becomes "event_oid = ? AND (oid = ?)".
        return TextUtils.isEmpty(where) ? "event_oid = ?" : "event_oid = ? AND (" + where + ")";
    }

    private static String[] eventArgs(Uri uri, String[] selectionArgs) {
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        // The event oid goes first because its placeholder comes first in eventWhere; with
        // selectionArgs ["r1"] and event e1 this gives ["e1", "r1"].
        final String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(0);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
