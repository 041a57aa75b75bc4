// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.db.sqlite.Selector, which no registry serves.
// Builds the SELECT (where/and, order by, limit, offset) that the stand-in DbUtils runs.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

import com.lidroid.xutils.DbUtils;

/**
 * Collects conditions, sort and paging for one entity's table into a SELECT whose values become ?
 * placeholders, returned in order by getArgs with booleans as 1 or 0; calling where() discards all
 * earlier conditions and their arguments.
 */
public class Selector {
	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<String>();
	private String orderBy;
	private int limit = -1;
	private int offset = 0;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where.setLength(0);
		args.clear();
		appendCondition(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		appendCondition(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** 与 toString() 的 SQL 里的 ? 一一对应. */
	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	private void appendCondition(String columnName, String op, Object value) {
		where.append('"').append(columnName).append("\" ");
		if (value == null) {
			// = null / != null 在 SQL 里要写成 IS (NOT) NULL
			where.append("=".equals(op) ? "IS NULL" : ("!=".equals(op) || "<>".equals(op)) ? "IS NOT NULL" : op + " NULL");
			return;
		}
		where.append(op).append(" ?");
		if (value instanceof Boolean) {
			args.add(((Boolean) value) ? "1" : "0");
		} else {
			args.add(value.toString());
		}
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(DbUtils.tableName(entityType)).append('"');
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit >= 0 || offset > 0) {
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}
		return sql.toString();
	}
}
