// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.exception.DbException, which no registry serves.
// Thrown by the stand-in DbUtils when a database operation fails.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
