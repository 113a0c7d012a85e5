/*
 * Maps between annotated bean classes and SQLite rows by reflection: fromCursor copies the
 * cursor's current row into a new bean, and insertBean and updateBean turn a bean into
 * ContentValues, without its primary key column, before writing it. Only fields declared directly
 * on the class that carry DataColumn take part, and each must have one of eight supported types or
 * an UnsupportedOperationException stops the mapping. When reading an annotation throws
 * IncompatibleClassChangeError, column names fall back to BeanDataUsed.findColumnName. The primary
 * key field of each class is found once and kept in a shared cache, which insertBean uses to write
 * the new row id back.
 */
package com.zenrivio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

public class BeanUtil {
	/**
	 * Primary key field per class, filled by getIdField; a class with no primary key field is
	 * never stored, so it is scanned again on every call.
	 */
	private static HashMap<Class<?>, Field> idFieldCache = new HashMap<Class<?>, Field>();
	
	/**
	 * Needs a no-argument constructor on clazz and reads only the row the cursor currently points
	 * at; a field whose column name is empty or absent from the cursor keeps the value the
	 * constructor gave it.
	 */
	public static <T> T fromCursor(Class<T> clazz, Cursor c) throws IllegalAccessException, InstantiationException {
		T bean = clazz.newInstance();
		
		Field[] fields = clazz.getDeclaredFields();
		
		for (Field field : fields) {
			if (!field.isAnnotationPresent(DataColumn.class)) {
				continue;
			}
			
			String columnName = null;
			
			try {
			    DataColumn column = field.getAnnotation(DataColumn.class);
			    columnName = column.name();
			} catch (IncompatibleClassChangeError e) {
			    columnName = BeanDataUsed.findColumnName(field.getName());
			}
			
			if (TextUtils.isEmpty(columnName)) {
				continue;
			}
			
			int columnIndex = c.getColumnIndex(columnName);
			
			if (columnIndex == -1) {
				continue;
			}
			
			Class<?> fieldType = field.getType();
			
			field.setAccessible(true);
			
			Object fieldValue = null;
			if (int.class.equals(fieldType)) {
				fieldValue = c.getInt(columnIndex);
			} else if (long.class.equals(fieldType)) {
				fieldValue = c.getLong(columnIndex);
			} else if (short.class.equals(fieldType)) {
				fieldValue = c.getShort(columnIndex);
			} else if (float.class.equals(fieldType)) {
				fieldValue = c.getFloat(columnIndex);
			} else if (double.class.equals(fieldType)) {
				fieldValue = c.getDouble(columnIndex);
			} else if (String.class.equals(fieldType)) {
				fieldValue = c.getString(columnIndex);
			} else if (boolean.class.equals(fieldType)) {
				// Booleans are stored as numbers, so any value above zero reads as true: 1 gives
				// true, while 0 or a negative value gives false.
				fieldValue = c.getShort(columnIndex) > 0 ? true : false;
			} else if (byte[].class.equals(fieldType)) {
				fieldValue = c.getBlob(columnIndex);
			} else {
				throw new UnsupportedOperationException(String.format(
						"Didn't support the data type %s by now", fieldType.getName()));
			}
			
			field.set(bean, fieldValue);
		}
		
		return bean;
	}
	
	/**
	 * Only classes marked DataTable are accepted. The primary key column is left out, so inserts
	 * let SQLite assign it and updates never rewrite it; the fallback path does the same by
	 * skipping the BaseColumns._ID column.
	 */
	private static <T> ContentValues toContentValues(T bean) throws IllegalAccessException {
		Class<?> clazz = bean.getClass();
		
		ContentValues values = new ContentValues();
		
		if (!clazz.isAnnotationPresent(DataTable.class)) {
			throw new IllegalArgumentException("not a @DatabaseTable");
		}
				
		Field[] fields = clazz.getDeclaredFields();
		
		for (Field field : fields) {
			if (!field.isAnnotationPresent(DataColumn.class)) {
				continue;
			}
			
			String columnName = null;
			
			try {
			    DataColumn column = field.getAnnotation(DataColumn.class);
			    columnName = column.name();
			    
			    if (column.primaryKey()) {
			        continue;
			    }
			} catch (IncompatibleClassChangeError e) {
			    columnName = BeanDataUsed.findColumnName(field.getName());
			    
			    if (TextUtils.isEmpty(columnName)) {
			        continue;
			    }
			    
			    if (columnName.equals(BaseColumns._ID)) {
			        continue;
			    }
			}
			
			Class<?> fieldType = field.getType();
			
			field.setAccessible(true);
			
			if (int.class.equals(fieldType)) {
				values.put(columnName, field.getInt(bean));
			} else if (long.class.equals(fieldType)) {
				values.put(columnName, field.getLong(bean));
			} else if (short.class.equals(fieldType)) {
				values.put(columnName, field.getShort(bean));
			} else if (float.class.equals(fieldType)) {
				values.put(columnName, field.getFloat(bean));
			} else if (double.class.equals(fieldType)) {
				values.put(columnName, field.getDouble(bean));
			} else if (String.class.equals(fieldType)) {
				Object value = field.get(bean);
				// A null String is stored as SQL NULL rather than as text.
				values.put(columnName, (value != null)? value.toString() : null);
			} else if (boolean.class.equals(fieldType)) {
				values.put(columnName, field.getBoolean(bean));
			} else if (byte[].class.equals(fieldType)) {
				values.put(columnName, (byte[]) field.get(bean));
			} else {
				throw new UnsupportedOperationException(String.format(
						"Didn't support the data type %s by now", fieldType.getName()));
			}
		}
		
		return values;
	}

	/**
	 * Inserts the bean into its table and stores the new row id in its primary key field.
	 */
	public static <T> boolean insertBean(T bean, SQLiteDatabase db) throws Exception {
		ContentValues cv = toContentValues(bean);
		String tableName = null;
		DataTable table = null;
		try {
		    table = bean.getClass().getAnnotation(DataTable.class);
		} catch (IncompatibleClassChangeError e) {
		    throw new Exception("createBean getAnnotation error!");
		}
		tableName = table.name();
		// insertOrThrow raises SQLException on failure instead of returning -1, so rowid here is
		// the id of the new row.
		long rowid = db.insertOrThrow(tableName, null, cv);
		
		// Update the primary key in bean after insertion
		Field idField = getIdField(bean.getClass());
		if (int.class.equals(idField.getType())) {
			// An int key receives the row id through its decimal text, e.g. row id 42 becomes "42"
			// and then 42; a row id beyond the int range makes parseInt throw
			// NumberFormatException.
			idField.setInt(bean, Integer.parseInt(rowid + ""));
		} else if (long.class.equals(idField.getType())) {
			idField.setLong(bean, rowid);
		} else {
			throw new UnsupportedOperationException(String.format(
					"Unsupportted primary key type %s", idField.getType().getName()));
		}
		return rowid != -1;
	}
	
	/**
	 * Writes every non-key mapped column to the row whose primary key column equals the bean's key
	 * value, bound as text; returns true only when exactly one row changed, so a missing row gives
	 * false.
	 */
	public static <T> boolean updateBean(T bean, SQLiteDatabase db) throws Exception {
		ContentValues cv = toContentValues(bean);
		String tableName = null;
		DataTable table = null;
		try {
		    table = bean.getClass().getAnnotation(DataTable.class);
		} catch (IncompatibleClassChangeError e) {
		    throw new Exception("updateBean getAnnotation error!");
		}
		tableName = table.name();
		Field idField = getIdField(bean.getClass());
		String selColumn = null;
		DataColumn idAnnotation = null;
		try {
		    idAnnotation = idField.getAnnotation(DataColumn.class);
		} catch (IncompatibleClassChangeError e) {
		    throw new Exception("updateBean getAnnotation error!");
		}
		selColumn = idAnnotation.name();
		
		SelectionBuilder builder = new SelectionBuilder();
		
		builder.setTable(tableName)
			.where(selColumn + "=?", idField.get(bean)+"");
		
		return builder.update(db, cv) == 1;
	}
	
	/**
	 * Returns the first declared field whose DataColumn is marked primaryKey, made accessible, or
	 * null when none is. An IncompatibleClassChangeError here becomes a checked Exception, as
	 * there is no name-based fallback for the key.
	 */
	private static <T> Field getIdField(Class<T> clazz) throws Exception {
		Field idField = idFieldCache.get(clazz);
		
		if (idField == null) {
			Field[] fields = clazz.getDeclaredFields();
			
			for (Field field : fields) {
				if (!field.isAnnotationPresent(DataColumn.class)) {
					continue;
				}
				
				boolean primaryKey = false;
				
				try {
				    DataColumn column = field.getAnnotation(DataColumn.class);
				    primaryKey = column.primaryKey();
				} catch (IncompatibleClassChangeError e) {
				    throw new Exception("getIdField getAnnotation error!");
				}
				
				if (primaryKey) {
					idFieldCache.put(clazz, field);
					idField = field;
					break;
				}
			}
		}
		
		if (idField != null) {
			idField.setAccessible(true);
		}
		
		return idField;
	}
}
