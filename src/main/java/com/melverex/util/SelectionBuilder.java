package com.melverex.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a table, an ANDed selection with its arguments and column-to-table mappings, then
 * queries or updates a database with them.
 */
public class SelectionBuilder {

    /**
     * Must be set before query or update; nothing here checks it.
     */
    private String table;
    private final Map<String, String> projectionMap = new HashMap<String, String>();
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * Makes query read the column from the given table, keeping the column name in the cursor.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // mapToTable("_id", "ads") turns _id into "ads._id AS _id". This keeps the column
        // unambiguous in a join while the cursor still names it _id.
        projectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    /**
     * ANDs a non-empty selection and appends its arguments; an empty selection is ignored.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each clause is wrapped in parentheses so an OR inside it stays apart from the others.
        // "a=? OR b=?" then "c=?" gives "(a=? OR b=?) AND (c=?)".
        this.selection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are appended in call order, matching the order of the ? marks in the
            // clauses.
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        if (columns != null) {
            // The array is copied so the caller's columns are not rewritten. Unmapped columns pass
            // through; null columns means all of them.
            columns = columns.clone();
            for (int i = 0; i < columns.length; i++) {
                String mapped = projectionMap.get(columns[i]);
                if (mapped != null) {
                    columns[i] = mapped;
                }
            }
        }
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        // With no non-empty where, the selection is empty and every row of the table is updated.
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }
}
