/*
 * Fills the app database directly, then reads it back through the sponsors and attendees providers
 * to check which rows each list shows and how they are joined. store inserts each encoded row with
 * insertOrThrow, so a malformed row fails the test at once. rows flattens a cursor into
 * comma-separated columns and semicolon-terminated rows.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sponsors and attendees lists, over rows that the app's sync would store. */
@RunWith(RobolectricTestRunner.class)
public class ListProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Stores rows of the app database as its sync would; each row is "table|column=value|...". */
    private static void store(String... rows) {
        for (String row : rows) {
            // The bar is escaped because split takes a regular expression; the first part names
            // the table.
            final String[] parts = row.split("\\|");
            final ContentValues values = new ContentValues();
            for (int i = 1; i < parts.length; i++) {
                // Limit 2 keeps any later "=" inside the value.
                final String[] pair = parts[i].split("=", 2);
                values.put(pair[0], pair[1]);
            }
            StorageManager.getInstance().getWritableDatabase().insertOrThrow(parts[0], null, values);
        }
    }

    private static String rows(Cursor cursor) {
        try (Cursor c = cursor) {
            final StringBuilder text = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString gives null for SQL NULL, which appends as the text "null".
                    text.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
                }
            }
            return text.toString();
        }
    }

    @Test
    public void sponsorsAreThoseTheUserMaySee() {
        // The user belongs to g1 only. o2 is restricted to g1 and g2 and is shown; o3 is
        // restricted to g2 alone and is hidden; o4 has no restriction and is shown. o5 is hidden,
        // so is_sponsor n does not count while y, 1 and t do.
        store("sponsorship_levels|oid=s1|name=Gold", "locations|oid=l1|name=Hall A", "user_groups|oid=g1",
                "organizations|oid=o1|organization_name=Open|is_sponsor=y|sponsorship_level_oid=s1|location_oid=l1",
                "organizations|oid=o2|organization_name=Members|is_sponsor=1|location_name=Booth 7",
                "organizations|oid=o3|organization_name=Others|is_sponsor=t",
                "organizations|oid=o4|organization_name=Nowhere|is_sponsor=t",
                "organizations|oid=o5|organization_name=Customer|is_sponsor=n",
                "group_restrictions|group_oid=g1|entity_table_name=organizations|entity_record_oid=o2",
                "group_restrictions|group_oid=g2|entity_table_name=organizations|entity_record_oid=o2",
                "group_restrictions|group_oid=g2|entity_table_name=organizations|entity_record_oid=o3",
                "assets|entity_table_name=organizations|entity_record_oid=o1|asset_type=IMAGE_MAIN|asset_url=http://img/o1",
                "assets|entity_table_name=organizations|entity_record_oid=o2|asset_type=IMAGE_LOGO|asset_url=http://img/logo");

        // The aliases o, s, l and a are those of the provider's join; the location falls back from
        // the locations table to location_name and then to an empty string.
        final String[] projection = {"o.organization_name", "s.name",
                "COALESCE(l.name, IFNULL(o.location_name,''))", "a.asset_url"};
        // Members has no level and only an IMAGE_LOGO asset, so s.name and a.asset_url are null;
        // Open's IMAGE_MAIN asset URL is the only one returned.
        assertEquals("Members,null,Booth 7,null;Nowhere,null,,null;Open,Gold,Hall A,http://img/o1;",
                rows(resolver.query(SponsorsContentProvider.getUri(), projection, null, null,
                        "o.organization_name")));
    }

    @Test
    public void attendeesComePagedWithTheirContacts() {
        for (int i = 1; i <= 5; i++) {
            store("attendees|oid=a" + i + "|name=Name " + i + "|sort_index=" + i + "|contact_id=c" + i
                    + "|visible_on_attendee_list=1");
        }
        store("contacts|oid=c2|is_linkedin_connection=1", "contacts|oid=c3|is_linkedin_connection=0");
        // Each result row has five columns; after oid and name come values matching sort_index,
        // the contact's is_linkedin_connection and visible_on_attendee_list.
        final String[] projection = AttendeeContentProvider.getProjection(new String[]{"oid", "name"});
        final Uri uri = AttendeeContentProvider.getUri("e1");

        // Offset 1 skips a1 and limit 3 keeps a2 to a4; a4 has no contact row, so its LinkedIn
        // value is null.
        assertEquals("a2,Name 2,2,1,1;a3,Name 3,3,0,1;a4,Name 4,4,null,1;", rows(resolver.query(
                uri.buildUpon().appendQueryParameter("limit", "3").appendQueryParameter("offset", "1").build(),
                projection, null, null, "a.sort_index")));
        // Paging needs both parameters.
        try (Cursor all = resolver.query(uri.buildUpon().appendQueryParameter("limit", "3").build(),
                projection, null, null, null)) {
            assertEquals(5, all.getCount());
        }
    }
}
