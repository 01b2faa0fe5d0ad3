/*
 * Checks that the attendee attachment service copies an event's attachments from a local API
 * server into the attachments provider. The test stores an event row pointing at the server and
 * schedules the job. It then runs the job's work itself several times while changing the signed-in
 * account and the server's data, reading back oid, kind and name of event e1's rows after each
 * run.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import attachmentsapi.AttachmentsApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttendeeAttachmentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An attachment as the API serves it, not deleted: deleted_at is JSON null.
     */
    private static JSONObject attachment(String oid, String kind, String name) throws Exception {
        return new JSONObject().put("oid", oid).put("kind", kind).put("name", name)
                .put("url", "https://files/" + oid).put("updated_at", "2026-12-01T10:00:00+00:00")
                .put("deleted_at", JSONObject.NULL);
    }

    /** The host's part: Robolectric runs no job, so the work is delivered to the service here. */
    private String runJob() {
        Robolectric.buildService(AttendeeAttachmentService.class).create().get()
                .onHandleWork(new Intent(app, AttendeeAttachmentService.class).putExtra("eventOid", "e1"));
        final StringBuilder stored = new StringBuilder();
        try (Cursor c = AttachmentsContentProvider.defaultQuery(app.getContentResolver(), "e1", null,
                new String[]{"oid", "kind", "name", "last_sync"}, false)) {
            while (c.moveToNext()) {
                // Every stored row must carry a sync time.
                assertNotNull(c.getString(3));
                stored.append(c.getString(0)).append(',').append(c.getString(1)).append(',')
                        .append(c.getString(2)).append(';');
            }
        }
        return stored.toString();
    }

    @Test
    public void mirrorsTheEventsTravelDataAttachments() throws Exception {
        try (AttachmentsApiServer api = new AttachmentsApiServer()) {
            final ContentValues event = new ContentValues();
            event.put("oid", "e1");
            event.put("attendee_attachments_api", api.url());
            // Stores event e1 with the server's URL in attendee_attachments_api.
            StorageManager.getInstance().getWritableDatabase().insert("events", null, event);
            api.put(attachment("t1", "traveldata", "Flight"));
            api.put(attachment("t2", "traveldata", "Hotel"));
            api.put(attachment("v1", "visa", "Visa"));

            AttendeeAttachmentService.fetchAttendeeAttachments(app, "e1");
            // Scheduling only: the job is pending, and runJob does its work.
            assertNotNull(app.getSystemService(JobScheduler.class)
                    .getPendingJob(R.id.attendee_attachment_service_job));

            // No signed-in user: nothing is fetched.
            assertEquals("", runJob());

            // An account whose type is the package name, the check that AuthenticationHelper
            // makes. Only traveldata attachments are then stored, so v1 is left out.
            shadowOf(AccountManager.get(app)).addAccount(new Account("user", app.getPackageName()));
            assertEquals("t1,traveldata,Flight;t2,traveldata,Hotel;", runJob());

            // A deleted_at date removes t1, and the changed name replaces t2's.
            api.put(attachment("t1", "traveldata", "Flight").put("deleted_at", "2026-12-02T00:00:00Z"));
            api.put(attachment("t2", "traveldata", "Hotel, new"));
            assertEquals("t2,traveldata,Hotel, new;", runJob());

            // A failed fetch leaves the stored rows as they were.
            api.status(500);
            assertEquals("t2,traveldata,Hotel, new;", runJob());
        }
    }
}
