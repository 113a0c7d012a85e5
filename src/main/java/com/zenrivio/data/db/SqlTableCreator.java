/*
 * Turns a class marked with DataTable into SQLite schema statements by reflection: each field
 * carrying DataColumn becomes a column whose type comes from the field's Java type, and each field
 * flagged unique or indexed gets one index statement. createTable builds all statements first,
 * then runs the table statement followed by the index statements inside a single transaction on
 * the given database.
 */
package com.zenrivio.data.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * SqlTableCreator is a utility class to generate the sql for creating a table
 * based on the annotations.
 * 
 */
public class SqlTableCreator {
    
	/**
	 * Format arguments in order: index name, table name, quoted column list.
	 */
	private static String INDEX_SQL_FORMAT = "CREATE INDEX '%s' on '%s' ( %s );";
	private static String UNIQUE_INDEX_SQL_FORMAT = "CREATE UNIQUE INDEX '%s' on '%s' ( %s );";

    /**
     * Creates the table and its indexes in one transaction.
     * @param tableClass class annotated with {@link DataTable}
     * @param db database to create the table in
     */
    public static void createTable(Class<?> tableClass, SQLiteDatabase db) {
		if (!tableClass.isAnnotationPresent(DataTable.class)) {
			throw new IllegalArgumentException("tableClass must be annotated with " + DataTable.class.getName());
		}
		
		// Both statement sets are built before the transaction opens, so an unsupported field type
		// throws before the database is touched.
		final String sql = buildCreateTableSql(tableClass);
		final String[] indexSqls = buildIndexSqls(tableClass);
		
		try {
			// If any statement throws, setTransactionSuccessful is skipped and endTransaction
			// rolls back the table and any indexes already created, so none of them persist.
			db.beginTransaction();
			db.execSQL(sql); // create table
			
			if(indexSqls != null && indexSqls.length > 0){
				for(String idxSql: indexSqls){					
					db.execSQL(idxSql); // create index
				}
			}			
		    
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static String buildCreateTableSql(Class<?> tableClass){
		final String tableName = tableClass.getAnnotation(DataTable.class).name();
		
		StringBuilder buffer = new StringBuilder(256);
		buffer.append("CREATE TABLE IF NOT EXISTS");
		buffer.append("'").append(tableName).append("'");
		buffer.append(" (");
		
        // Columns follow the order getDeclaredFields returns, which the JVM does not guarantee to
        // be declaration order; fields without DataColumn are skipped.
        for (Field field : tableClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(DataColumn.class)) {
				DataColumn annotation = field.getAnnotation(DataColumn.class);
				buffer.append(annotation.name());
				buffer.append(" ");
				buffer.append(getColumnType(field, annotation));
				buffer.append(",");
			}
		}
        
        // Removes the comma after the last column; this needs at least one annotated field, since
        // lastIndexOf returns -1 otherwise and deleteCharAt rejects it.
        buffer.deleteCharAt(buffer.lastIndexOf(","));
        buffer.append(");");
        
        return buffer.toString();
	}
	
	/**
	 * Maps the field's exact Java type to column type text; only the eight listed types are
	 * accepted, and any other type, including boxed ones such as Integer, throws.
	 */
	private static String getColumnType(Field field, DataColumn dataColumn){
		final Class<?> dataTypeClazz = field.getType();
        String dataType = "STRING";
        
		// Resolve database type
		if (int.class.equals(dataTypeClazz)) {
			dataType = "INTEGER";
		} else if (long.class.equals(dataTypeClazz)) {
			dataType = "LONG";
		} else if (short.class.equals(dataTypeClazz)) {
			dataType = "SHORT";
		} else if (float.class.equals(dataTypeClazz)) {
			dataType = "FLOAT";
		} else if (double.class.equals(dataTypeClazz)) {
			dataType = "DOUBLE";
		} else if (String.class.equals(dataTypeClazz)) {
			dataType = "STRING";
		} else if (boolean.class.equals(dataTypeClazz)) {
			dataType = "BOOLEAN";
		} else if (byte[].class.equals(dataTypeClazz)) {
			dataType = "BLOB";
		} else {
			throw new UnsupportedOperationException(String
					.format("Didn't support the data type %s by now", dataTypeClazz.getName()));
		}
		
		// Append "primary key" for primary keys
        if (dataColumn.primaryKey()) {
            // For example, an int field marked primaryKey yields INTEGER PRIMARY KEY
            // AUTOINCREMENT; SQLite accepts AUTOINCREMENT only on an INTEGER primary key.
            dataType += " PRIMARY KEY AUTOINCREMENT";
        }
		
		return dataType;
	}
	
	private static String[] buildIndexSqls(Class<?> tableClass){
		ArrayList<String> indexSqls = new ArrayList<String>();
		
		String dataTableName = tableClass.getAnnotation(DataTable.class).name();
		
        for (Field field : tableClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(DataColumn.class)) {
				DataColumn annotation = field.getAnnotation(DataColumn.class);

				String indexSqlFormat = null;
				// unique takes precedence over indexed, so a column gets at most one index.
				if(annotation.unique()){
					indexSqlFormat = UNIQUE_INDEX_SQL_FORMAT;
				}else if(annotation.indexed()){
					indexSqlFormat = INDEX_SQL_FORMAT;
				}
				
				if(indexSqlFormat != null){
					// For a column email in table users marked unique this yields CREATE UNIQUE
					// INDEX 'email_idx' on 'users' ( 'email' );.
					indexSqls.add(String.format(indexSqlFormat, annotation.name() + "_idx",
							dataTableName, "'"+annotation.name()+"'"));
				}
			}
		}
        
        // Returns an empty array, not null, when no field asks for an index.
        return indexSqls.toArray(new String[0]);
	}
}
