/*
 * Exposes the attachments table through an event-scoped provider and offers a helper that queries
 * it through a ContentResolver. whereClauseForUri turns a matched URI plus the caller's selection
 * into the WHERE text. A list URI passes the selection through unchanged, while an item URI pins
 * it to one oid.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ACCOUNT_ATTACHMENTS = 1;
    private static final int ATTACHMENT = 2;

    static {
        // The first segment is a wildcard, so any event oid matches; one further segment addresses
        // a single attachment by its oid.
        uriMatcher.addURI("com.pelnenix.appPDjlhG6SdE.attachments.provider", "*/attachments",
                ACCOUNT_ATTACHMENTS);
        uriMatcher.addURI("com.pelnenix.appPDjlhG6SdE.attachments.provider", "*/attachments/*",
                ATTACHMENT);
    }

    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.appPDjlhG6SdE.attachments.provider", eventOid, "attachments");
    }

    public static Cursor defaultQuery(ContentResolver resolver, String eventOid, String kind, boolean sortedByUpdatedAt) {
        return defaultQuery(resolver, eventOid, kind, null, sortedByUpdatedAt);
    }

    /**
     * A null or empty kind adds no filter, so every attachment of the event is returned; otherwise
     * kind is bound as an argument. Sorting, when asked, puts the most recently updated rows
     * first.
     */
    public static Cursor defaultQuery(ContentResolver resolver, String eventOid, String kind, String[] projection, boolean sortedByUpdatedAt) {
        Uri uri = AttachmentsContentProvider.getUri(eventOid).build();
        String selection = null;
        String[] selectionArgs = null;

        if (!TextUtils.isEmpty(kind)) {
            selection = "kind=? ";
            selectionArgs = new String[]{kind};
        }

        String sort = null;
        if (sortedByUpdatedAt) {
            sort = "updated_at DESC";
        }

        return resolver.query(uri, projection, selection, selectionArgs, sort);
    }

    @Override
    public String getTableName() {
        return "attachments";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    protected String whereClauseForUri(Uri uri, String fullWhere) throws IllegalArgumentException {
        String where;
        switch (uriMatcher.match(uri)) {
            case ATTACHMENT:
                where = "oid = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (!TextUtils.isEmpty(fullWhere)) {
                    where += " AND (" + fullWhere + ")";
                }
                break;
            case ACCOUNT_ATTACHMENTS:
                where = fullWhere;
                break;
            // Any URI outside the two registered patterns is rejected.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return where;
    }
}
