// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.DbUtils, which no registry serves.
// Keeps entities in a real SQLite database: one table per class (class name with '.' -> '_'), one column per
// declared non-static field (int/long/boolean/double/String and their boxes); the field "id" is the primary key,
// autoincremented when it is an int/long and still 0.
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

public class DbUtils {

	private static final String ID = "id";
	// 按数据库文件路径缓存, 同一个库只打开一次
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase database;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		synchronized (INSTANCES) {
			DbUtils db = INSTANCES.get(path);
			if (db == null || !db.database.isOpen()) {
				db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
				INSTANCES.put(path, db);
			}
			return db;
		}
	}

	public static String tableName(Class<?> entityType) {
		return entityType.getName().replace('.', '_');
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		createTableIfNotExist(type);
		List<T> result = new ArrayList<T>();
		Cursor c = null;
		try {
			c = database.rawQuery(selector.toString(), selector.getArgs());
			while (c.moveToNext()) {
				result.add((T) fromCursor(type, c));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized void saveOrUpdate(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		try {
			Field idField = idField(type);
			ContentValues values = new ContentValues();
			for (Field f : columns(type)) {
				putValue(values, f, f.get(entity));
			}
			Number id = idField != null && isAutoId(idField) ? (Number) idField.get(entity) : null;
			if (idField != null && isAutoId(idField) && (id == null || id.longValue() == 0)) {
				values.remove(ID);
				long rowId = database.insertOrThrow(tableName(type), null, values);
				if (idField.getType() == long.class || idField.getType() == Long.class) {
					idField.set(entity, rowId);
				} else {
					idField.set(entity, (int) rowId);
				}
			} else {
				database.replaceOrThrow(tableName(type), null, values);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public synchronized void delete(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		Field idField = idField(type);
		if (idField == null) {
			throw new DbException("no \"id\" field in " + type.getName());
		}
		createTableIfNotExist(type);
		try {
			Object id = idField.get(entity);
			if (id == null) {
				return;
			}
			database.delete(tableName(type), "\"" + ID + "\" = ?", new String[] { id.toString() });
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void createTableIfNotExist(Class<?> type) throws DbException {
		if (createdTables.contains(type)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
		boolean first = true;
		for (Field f : columns(type)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
			if (ID.equals(f.getName())) {
				sql.append(isAutoId(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
		}
		sql.append(')');
		if (first) {
			throw new DbException("no storable field in " + type.getName());
		}
		try {
			database.execSQL(sql.toString());
		} catch (SQLException e) {
			throw new DbException(e);
		}
		createdTables.add(type);
	}

	private static Object fromCursor(Class<?> type, Cursor c) throws DbException {
		try {
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object entity = ctor.newInstance();
			for (Field f : columns(type)) {
				int i = c.getColumnIndex(f.getName());
				if (i < 0) {
					continue;
				}
				Class<?> t = f.getType();
				if (c.isNull(i)) {
					if (!t.isPrimitive()) {
						f.set(entity, null);
					}
				} else if (t == int.class || t == Integer.class) {
					f.set(entity, c.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(entity, c.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(entity, c.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(entity, c.getDouble(i));
				} else {
					f.set(entity, c.getString(i));
				}
			}
			return entity;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static void putValue(ContentValues values, Field f, Object v) {
		String name = f.getName();
		Class<?> t = f.getType();
		if (v == null) {
			values.putNull(name);
		} else if (t == int.class || t == Integer.class) {
			values.put(name, (Integer) v);
		} else if (t == long.class || t == Long.class) {
			values.put(name, (Long) v);
		} else if (t == boolean.class || t == Boolean.class) {
			values.put(name, ((Boolean) v) ? 1 : 0);
		} else if (t == double.class || t == Double.class) {
			values.put(name, (Double) v);
		} else {
			values.put(name, (String) v);
		}
	}

	/** 实体里能存的字段: 本类声明的非 static/transient 字段, 类型为 int/long/boolean/double/String. */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields sees only this class's own fields, so inherited fields are neither
		// stored nor read back, while xUtils 2 also maps the fields of superclasses.
		for (Field f : type.getDeclaredFields()) {
			int m = f.getModifiers();
			// A field of any other type, such as float or Date, is silently left out, where xUtils
			// 2 stores such fields through its column converters.
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null) {
				continue;
			}
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}

	private static Field idField(Class<?> type) {
		for (Field f : columns(type)) {
			// Only a field named exactly "id" becomes the key, whereas xUtils 2 also takes a field
			// annotated with @Id or one named "_id".
			if (ID.equals(f.getName())) {
				return f;
			}
		}
		return null;
	}

	private static boolean isAutoId(Field f) {
		Class<?> t = f.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == String.class) {
			return "TEXT";
		}
		return null;
	}
}
