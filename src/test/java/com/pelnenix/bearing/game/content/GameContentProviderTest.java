/*
 * Exercises the game provider through a ContentResolver. It inserts into two tables, reads by oid,
 * updates through both the plain and the update URI, deletes, checks MIME types and the rejection
 * of a bad row segment. It then checks that bulk inserts store a whole batch or nothing. Helpers
 * build a row, read one row's data by oid and count a table's rows.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(String oid, String data) {
        final ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Null when no row has that oid.
     */
    private String data(Uri uri, String oid) {
        try (Cursor c = resolver.query(uri, new String[]{"data"}, "oid = ?", new String[]{oid}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(String table) {
        try (Cursor c = resolver.query(GameContentProvider.getUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void storesReadsUpdatesAndDeletesGameData() {
        // StorageManager and AuthenticationHelper take their context from ApplicationDelegate, so
        // the test app must be that class for it to be set.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDelegate);
        final Uri players = GameContentProvider.getUri("player");
        // The returned URI ends in the new _id, which starts at 1 in a fresh table.
        assertEquals(Uri.withAppendedPath(players, "1"), resolver.insert(players, row("p1", "level 1")));
        assertEquals(Uri.withAppendedPath(players, "2"), resolver.insert(players, row("p2", "level 2")));
        resolver.insert(GameContentProvider.getUri("achievements"), row("a1", "first steps"));
        assertEquals(2, count("player"));
        assertEquals(1, count("achievements"));

        // "#" only selects the table: the selection chooses the row.
        assertEquals("level 2", data(Uri.withAppendedPath(players, "1"), "p2"));

        final Uri updates = GameContentProvider.getUpdateUri("player");
        // Both URIs update the same table; the selection picks the row.
        assertEquals(1, resolver.update(updates, row("p1", "level 5"), "oid = ?", new String[]{"p1"}));
        assertEquals("level 5", data(players, "p1"));
        assertEquals(1, resolver.update(players, row("p2", "level 6"), "oid = ?", new String[]{"p2"}));
        assertEquals("level 6", data(players, "p2"));

        assertEquals(1, resolver.delete(players, "oid = ?", new String[]{"p1"}));
        assertNull(data(players, "p1"));
        assertEquals(1, count("player"));
        // A delete that fails in the database reaches the caller instead of reading as 0 rows.
        assertThrows(SQLiteException.class, () -> resolver.delete(players, "no_such_column = 1", null));

        // Only update URIs have a type, named after the table; the plain table URI has none.
        assertEquals("playerUpdateType", resolver.getType(updates));
        assertEquals("playerProgressUpdateType",
                resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(players));

        // A row segment that is not a number is rejected.
        final Uri unknown = Uri.withAppendedPath(players, "abc");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void bulkInsertStoresAWholeBatchOrNone() {
        final Uri actions = GameContentProvider.getUri("player_actions");
        // bulkInsert returns the number of rows stored.
        assertEquals(3, resolver.bulkInsert(actions,
                new ContentValues[]{row("x1", "a"), row("x2", "b"), row("x3", "c")}));
        assertEquals(3, count("player_actions"));

        final Uri progress = GameContentProvider.getUri("player_progress");
        // The third row repeats y1 and breaks the unique oid; the exception reaches the caller,
        // and y1 and y2 are not kept either.
        assertThrows(SQLiteConstraintException.class, () -> resolver.bulkInsert(progress,
                new ContentValues[]{row("y1", "a"), row("y2", "b"), row("y1", "c")}));
        assertEquals(0, count("player_progress"));
    }
}
