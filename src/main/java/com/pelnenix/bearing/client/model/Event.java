/*
 * Loads one row of the events table through StorageManager into an instance of the requested Event
 * subtype.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * An event of the app database's events table.
 */
public class Event {

    private String attendeeAttachmentsApi;

    /**
     * The event of that oid, or null when the app database holds none.
     */
    public static <T extends Event> T findFirstByOid(Class<T> type, String oid) {
        // Only attendee_attachments_api is read, so that is the only field a found event carries.
        final Cursor cursor = StorageManager.getInstance().getWritableDatabase().query("events",
                new String[]{"attendee_attachments_api"}, "oid = ?", new String[]{oid}, null, null,
                null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Reflection needs a no-argument constructor; the cast on the next line is needed
            // because a private field is not reachable through a type variable.
            final T event = type.getDeclaredConstructor().newInstance();
            ((Event) event).attendeeAttachmentsApi = cursor.getString(0);
            return event;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " has no public no-argument constructor", e);
        } finally {
            cursor.close();
        }
    }

    public String getAttendeeAttachmentsApi() {
        return attendeeAttachmentsApi;
    }
}
