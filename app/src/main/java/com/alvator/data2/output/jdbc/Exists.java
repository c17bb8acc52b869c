/*
 * Holds the result of an existence check as a code. The shared TRUE and FALSE instances carry no
 * exception, while the SQLException constructor sets EXISTS_ERROR and keeps the cause.
 */
package com.alvator.data2.output.jdbc;

import java.sql.SQLException;

public class Exists {
	public static final int EXISTS_FALSE = 2;
	public static final int EXISTS_TRUE = 1;
	public static final int EXISTS_ERROR = 3;
	public final static Exists TRUE = new Exists(EXISTS_TRUE);
	public final static Exists FALSE = new Exists(EXISTS_FALSE);

	public final int code;
	public final SQLException ex;

	public Exists(int code) {
		this.code = code;
		ex = null;
	}

	public Exists(SQLException ex) {
		this.code = EXISTS_ERROR;
		this.ex = ex;
	}
}
