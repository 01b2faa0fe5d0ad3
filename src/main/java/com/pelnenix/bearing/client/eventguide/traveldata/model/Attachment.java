package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A file attached to an event, as the attachments API sends it.
 */
public class Attachment {

    private static final String[] COLUMNS = {"oid", "kind", "name", "url", "updated_at"};

    private final ContentValues values = new ContentValues();

    public static Attachment buildAttachmentFromJSON(JSONObject json) {
        final Attachment attachment = new Attachment();
        for (String column : COLUMNS) {
            attachment.values.put(column, json.isNull(column) ? null : json.optString(column));
        }
        return attachment;
    }

    /**
     * The columns of the attachments table.
     */
    public ContentValues getContentValues() {
        return new ContentValues(values);
    }
}
