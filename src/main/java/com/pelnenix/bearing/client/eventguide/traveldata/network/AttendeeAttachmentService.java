/*
 * Runs a background job that downloads an event's attendee travel-data attachments and mirrors
 * them into the attachments provider. fetchAttendeeAttachments enqueues an intent carrying the
 * event oid. onHandleWork checks that oid, the login state, the event and its attachments URL
 * before fetching. fetchAttachments turns the JSON array into one batch of provider operations: it
 * deletes records the server marks as deleted and inserts the rest, all stamped with one sync
 * time.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeAttachmentService extends JobIntentService {
    private static final String ATTACHMENTS_AUTHORITY = "com.pelnenix.appPDjlhG6SdE.attachments.provider";

    private static final String TAG = AttendeeAttachmentService.class.getSimpleName();

    public static void fetchAttendeeAttachments(Context context, String eventOid) {
        final Intent triggeredIntent = new Intent(context, AttendeeAttachmentService.class);
        triggeredIntent.putExtra("eventOid", eventOid);
        enqueueWork(context, triggeredIntent);
    }

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue for this service uses the same job id.
        enqueueWork(context, AttendeeAttachmentService.class, R.id.attendee_attachment_service_job, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String eventOid = intent.getStringExtra("eventOid");
        // Each guard below ends the job silently, without retry or log, when a precondition fails.
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }

        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }

        final Event ev = Event.findFirstByOid(Event.class, eventOid);
        if (ev == null) {
            return;
        }

        final String attendeeAttachmentsUrl = ev.getAttendeeAttachmentsApi();
        if (TextUtils.isEmpty(attendeeAttachmentsUrl)) {
            return;
        }

        fetchAttachments(eventOid, attendeeAttachmentsUrl);
    }

    protected void fetchAttachments(String eventOid, String attendeeAttachmentsUrl) {
        // Integer.MAX_VALUE is passed as the inline count, the kind is fixed to traveldata, and
        // deleted records are requested too, which is what lets the loop below issue deletes.
        final Uri.Builder url = Uri.parse(attendeeAttachmentsUrl).buildUpon()
                .appendQueryParameter("inline", Integer.toString(Integer.MAX_VALUE))
                .appendQueryParameter("kind", "traveldata")
                .appendQueryParameter("deleted", "included");

        // The GET blocks the job's worker thread until it returns. A null result or an error logs
        // a warning and leaves local data unchanged.
        final CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url.toString());

        if ( result == null || result.getError() != null) {
            CCLogger.warn(AttendeeAttachmentService.class, "fetchAttachments", "error getting result");
            return;
        }

        // Computed once before the loop, so every row inserted in this batch carries the same UTC
        // last_sync value.
        String lastSyncString = new DateTime(DateTimeZone.UTC)
                .toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ"));

        // A response whose body is not a JSON array is ignored without a log.
        if (result.getResult() != null && result.getResult().getObject() instanceof JSONArray) {
            final JSONArray jsonResult = (JSONArray) result.getResult().getObject();
            final Uri uri = AttachmentsContentProvider.getUri(eventOid).build();
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>(jsonResult.length());

            ContentProviderOperation.Builder builder;
            JSONObject attObject;
            boolean isDeleted;
            String[] delete = new String[]{""};

            for (int i = 0, n = jsonResult.length(); i < n; i++) {
                attObject = jsonResult.optJSONObject(i);
                if (attObject != null) {
                    // isNull is true both for a missing key and for JSON null, so only a record
                    // with an actual deleted_at value becomes a delete by its oid. Array entries
                    // that are not objects are skipped.
                    isDeleted = !attObject.isNull("deleted_at");
                    if (isDeleted) {
                        delete[0] = attObject.optString("oid");
                        builder = ContentProviderOperation.newDelete(uri)
                                .withSelection("oid=? ", delete);
                    } else {
                        // Every other record is converted through Attachment and queued as an
                        // insert on the same event URI.
                        final Attachment att = Attachment.buildAttachmentFromJSON(attObject);
                        final ContentValues values = att.getContentValues();
                        values.put("last_sync", lastSyncString);
                        builder = ContentProviderOperation.newInsert(uri)
                                .withValues(values);
                    }
                    batch.add(builder.build());
                }
            }

            try {
                // The whole batch goes to the attachments authority in one call; any failure is
                // logged and swallowed, so the job ends normally.
                ApplicationDelegate.getContext().getContentResolver().applyBatch(ATTACHMENTS_AUTHORITY, batch);
            } catch (Exception e) {
                CCLogger.error(TAG, "fetchAttachments", e.toString(), e);
            }
        }
    }
}
