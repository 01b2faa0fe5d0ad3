/*
 * Lets callers set up a query over joined tables and run it on the database that
 * SQLiteDatabaseHolder passes in; the constructor is package-private, so code elsewhere gets an
 * instance from getSQLiteQueryBuilder.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

/**
 * A platform SQLiteQueryBuilder bound to the database that it queries.
 */
public class SQLiteQueryBuilderHolder {

    /**
     * Keeps its tables, projection map and where text between calls, so the setters must come
     * before query, and appendWhere adds to earlier text rather than replacing it.
     */
    private final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    private final SQLiteDatabase database;

    SQLiteQueryBuilderHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public void setTables(String inTables) {
        queryBuilder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        queryBuilder.setProjectionMap(columnMap);
    }

    public void appendWhere(CharSequence inWhere) {
        queryBuilder.appendWhere(inWhere);
    }

    public Cursor query(String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        // A null limit returns every matching row.
        return query(projectionIn, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    public Cursor query(String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        return queryBuilder.query(database, projectionIn, selection, selectionArgs, groupBy,
                having, sortOrder, limit);
    }
}
