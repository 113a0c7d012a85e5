/*
 * Accumulates a table name and a WHERE clause with its bound arguments, then runs a query or an
 * update on a given SQLiteDatabase. Calls to where chain and are joined with AND, and setTable
 * must be called before query, queryAll or update, which otherwise throw IllegalStateException.
 * When verbose logging is on, each query and update logs the builder's current state.
 */
package com.zenrivio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SelectionBuilder {
    private String table = null;
    /**
     * Maps a requested column name to the name sent to the query; mapColumns consults it for each
     * projection entry.
     */
    private Map<String, String> aliasMap = new HashMap<String, String>();
    private StringBuilder selectionClause = new StringBuilder();
    private ArrayList<String> selectionArgs = new ArrayList<String>();
    
    /**
     * Each clause is wrapped in parentheses so an OR inside it cannot bind across the AND, and its
     * arguments are appended in order to match its ? marks: where("a=?", "1").where("b=? OR c=?",
     * "2", "3") yields (a=?) AND (b=? OR c=?) with arguments 1, 2, 3. An empty selection is
     * ignored, unless arguments come with it, which throws.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException(
                        "Valid selection required when including arguments=");
            }
        } else {
            // Join with the previous conditions
            if (selectionClause.length() > 0) {
                selectionClause.append(" AND ");
            }

            selectionClause.append("(").append(selection).append(")");
            if (selectionArgs != null) {
                Collections.addAll(this.selectionArgs, selectionArgs);
            }
        }

        return this;
    }
    
    public SelectionBuilder setTable(String table) {
        this.table = table;
        return this;
    }
    
    private void checkTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
    }
    
    /**
     * Return selection string for current state.
     */
    public String getSelection() {
        return selectionClause.toString();
    }

    /**
     * Return selection arguments for current state.
     */
    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }
    
    /**
     * Process provided projection map replacing any columns that have canonical
     * name mapping.
     */
    private void mapColumns(String[] columns) {
        // Rewrites the caller's array in place, so an array passed again is already mapped.
        for (int i = 0; i < columns.length; i++) {
            final String target = aliasMap.get(columns[i]);
            if (target != null) {
                columns[i] = target;
            }
        }
    }
    
    @Override
    public String toString() {
        return "SelectionBuilder[table=" + table + ", selection="
                + getSelection() + ", selectionArgs="
                + Arrays.toString(getSelectionArgs()) + "]";
    }
    
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return queryAll(db, columns, null, null, orderBy, null);
    }
    
    /**
     * Queries the table with the current selection.
     */
    public Cursor queryAll(SQLiteDatabase db, String[] columns, String groupBy,
            String having, String orderBy, String limit) {
        checkTable();
        
        // A null projection skips mapping and asks for every column.
        if (columns != null) {
            mapColumns(columns);
        }
        
        if (DebugLog.isLoggable(TAG, Log.VERBOSE)) {
            DebugLog.verbose(TAG,
                    "query(columns=" + Arrays.toString(columns) + ") " + this);
        }
        
        return db.query(table, columns, getSelection(), getSelectionArgs(),
                groupBy, having, orderBy, limit);
    }
    
    /**
     * Updates the rows matching the current selection and returns their count.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        
        if (DebugLog.isLoggable(TAG, Log.VERBOSE)) {
            DebugLog.verbose(TAG, "update() " + this);
        }
        
        // Returns the number of rows changed, which BeanUtil.updateBean checks against 1.
        return db.update(table, values, getSelection(), getSelectionArgs());
    }
    
    private static final String TAG = "basicsyncadapter";
}
