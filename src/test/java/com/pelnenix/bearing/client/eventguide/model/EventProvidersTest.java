/*
 * Drives the attachments and HTTP retry providers through a ContentResolver under Robolectric. It
 * stores rows for two events and checks that inserts, queries, updates and deletes on one event's
 * URIs leave the other event's rows untouched. Helpers build values from key/value pairs and turn
 * one column of a cursor into semicolon-terminated text for comparison.
 */
package com.pelnenix.bearing.client.eventguide.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event attachments and HTTP retries: each event's rows apart from the other's. */
@RunWith(RobolectricTestRunner.class)
public class EventProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Arguments alternate column and value, so an odd count fails on the last key.
     */
    private static ContentValues values(String... pairs) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Closes the cursor it is given; e.g. rows t2 then t1 give "t2;t1;".
     */
    private static String column(Cursor cursor, String column) {
        try (Cursor c = cursor) {
            final StringBuilder text = new StringBuilder();
            while (c.moveToNext()) {
                text.append(c.getString(c.getColumnIndexOrThrow(column))).append(';');
            }
            return text.toString();
        }
    }

    private Uri attachment(String event, String oid, String kind, String updatedAt) {
        return resolver.insert(AttachmentsContentProvider.getUri(event).build(),
                values("oid", oid, "kind", kind, "name", oid + " of " + event, "updated_at", updatedAt));
    }

    private String oids(String event, String kind) {
        return column(AttachmentsContentProvider.defaultQuery(resolver, event, kind, true), "oid");
    }

    @Test
    public void attachmentsOfAnEvent() {
        final Uri first = attachment("e1", "t1", "traveldata", "2026-01-01T00:00:00+00:00");
        attachment("e1", "t2", "traveldata", "2026-03-01T00:00:00+00:00");
        attachment("e1", "v1", "visa", "2026-02-01T00:00:00+00:00");
        attachment("e2", "t1", "traveldata", "2026-04-01T00:00:00+00:00");
        // insert appends the stored oid to the event's attachments URI.
        assertEquals(Uri.parse("content://com.pelnenix.appPDjlhG6SdE.attachments.provider/e1/attachments/t1"), first);

        // The expected orders list the latest updated_at first: t2, then v1, then t1. The e2 row
        // with oid t1 never shows among e1's rows.
        assertEquals("t2;t1;", oids("e1", "traveldata"));
        assertEquals("t2;v1;t1;", oids("e1", null));
        assertEquals("t1;", oids("e2", ""));

        // Same event and oid as first: the table's REPLACE rule swaps the row, so t1 now has the
        // latest updated_at and there is still only one t1.
        attachment("e1", "t1", "traveldata", "2026-05-01T00:00:00+00:00");
        assertEquals("t1;t2;", oids("e1", "traveldata"));

        // An oid as the last path segment selects just that row.
        assertEquals("v1 of e1;", column(resolver.query(Uri.withAppendedPath(
                AttachmentsContentProvider.getUri("e1").build(), "v1"), null, null, null, null), "name"));
        assertEquals(1, resolver.update(first, values("name", "renamed"), null, null));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(
                AttachmentsContentProvider.getUri("e1").build(), "t2"), null, null));
        assertEquals("renamed;v1 of e1;", column(AttachmentsContentProvider.defaultQuery(
                resolver, "e1", null, new String[]{"name"}, false), "name"));
        assertEquals("t1 of e2;", column(AttachmentsContentProvider.defaultQuery(
                resolver, "e2", null, false), "name"));

        // A path other than attachments under an event is rejected.
        final Uri other = Uri.parse("content://com.pelnenix.appPDjlhG6SdE.attachments.provider/e1/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
    }

    @Test
    public void httpRetriesOfAnEvent() {
        // Both events get an r1 retry; the unique pair (event_oid, oid) allows this because the
        // events differ.
        final Uri e1 = HttpRetryContentProvider.getUri("e1").build();
        final Uri e2 = HttpRetryContentProvider.getUri("e2").build();
        resolver.insert(e1, values("oid", "r1", "url", "https://api/one", "method", "POST", "body", "{}"));
        resolver.insert(e1, values("oid", "r2", "url", "https://api/two", "method", "PUT", "body", "{}"));
        resolver.insert(e2, values("oid", "r1", "url", "https://api/one", "method", "POST", "body", "{}"));

        assertEquals("r1;r2;", column(resolver.query(e1, null, null, null, "oid"), "oid"));
        // The provider adds the event filter to this selection, so e2's r1 keeps POST, as the last
        // assertion checks.
        assertEquals(1, resolver.update(e1, values("method", "PATCH"), "oid = ?", new String[]{"r1"}));
        assertEquals(1, resolver.delete(e1, "oid = ?", new String[]{"r2"}));
        assertEquals("PATCH;", column(resolver.query(e1, null, null, null, null), "method"));
        assertEquals("POST;", column(resolver.query(e2, null, null, null, null), "method"));
    }
}
