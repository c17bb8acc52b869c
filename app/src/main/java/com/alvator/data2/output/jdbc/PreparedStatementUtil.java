/*
 * Binds data2-typed values to PreparedStatement parameters. getSQLType maps a type id to a
 * java.sql.Types code, and update uses that code for null values and as the fallback when a
 * value's class does not fit its declared type.
 */
package com.alvator.data2.output.jdbc;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class PreparedStatementUtil {

	/**
	 * Maps a data2 type id to the matching java.sql.Types value.
	 */
	public static int getSQLType(DataType type) {
		switch(type.getTypeId()) {
		case DataType.BYTE_ARRAY_ID: return Types.BINARY;
		case DataType.BOOLEAN_ID: return Types.BOOLEAN;
		case DataType.STRING_ID: return Types.VARCHAR;
		case DataType.DOUBLE_ID: return Types.DOUBLE;
		case DataType.LONG_ID: return Types.BIGINT;
		case DataType.DECIMAL_ID: return Types.DECIMAL;
		case DataType.TIME_ID: return Types.TIME;
		case DataType.DATE_ID: return Types.DATE;
		case DataType.TIMESTAMP_ID: return Types.TIMESTAMP;
		}
		// Any id without a case is declared as VARCHAR, which matches update binding UNKNOWN_ID
		// values through setString.
		return Types.VARCHAR;
	}

	/**
	 * Inserts a value into the correct field type.
	 * 
	 * @param index	Zero indexed
	 */
	public static void update(PreparedStatement ps, int index, DataType type, Object value) throws SQLException {
		// JDBC parameters start at 1, so a zero-based index of 0 becomes parameter 1; the catch
		// block also uses this shifted index.
		index++;
		if(value == null) {
			ps.setNull(index, getSQLType(type));
			return;
		}
		try {
			switch(type.getTypeId()) {
				// An unrecognised id only logs an error and binds nothing.
				default:
					m_Log.error("Unknown data type: " + type.getTypeName());
					return;
				case DataType.UNKNOWN_ID:
					// UNKNOWN_ID binds any value through its string form.
					ps.setString(index, String.valueOf(value));
					break;
				case DataType.BYTE_ARRAY_ID: {
					if (value instanceof byte[]) {
						byte[] array = (byte[]) value;
						ByteArrayInputStream stream = new ByteArrayInputStream(array);
						ps.setBinaryStream(index, stream, array.length);
					}
					else {
						// A value that is not a byte[] is logged and left unbound, unlike a failed
						// cast, which binds NULL.
						m_Log.warn("Unsupported byte array data type: " + value.getClass());
					}
					break;
				}
				case DataType.BOOLEAN_ID:
					ps.setBoolean(index, (boolean) value);
					break;
				case DataType.DATE_ID:
					// The date, timestamp and time cases all take a java.util.Date and pass its
					// millisecond value to the matching java.sql class.
					Date d = (Date) value;
					ps.setDate(index, new java.sql.Date(d.getTime()));
					break;
				case DataType.TIMESTAMP_ID:
					Date dt = (Date) value;
					ps.setTimestamp(index, new Timestamp(dt.getTime()));
					break;
				case DataType.DOUBLE_ID:
					// Any Number is accepted, so an Integer 5 binds as 5.0 here and as 5L under
					// LONG_ID.
					ps.setDouble(index, ((Number) value).doubleValue());
					break;
				case DataType.LONG_ID:
					ps.setLong(index, ((Number) value).longValue());
					break;
				case DataType.DECIMAL_ID:
					ps.setBigDecimal(index, (BigDecimal) value);
					break;
				case DataType.STRING_ID:
					ps.setString(index, (String) value);
					break;
				case DataType.TIME_ID:
					Date dtm = (Date) value;
					ps.setTime(index, new Time(dtm.getTime()));
					break;
				}
		} catch (ClassCastException ex) {
			// A value of the wrong class is logged and bound as SQL NULL of the type's SQL code.
			m_Log.error("ClassCastException: data \"" + value + "\" is not supported as a "
			        + type.getTypeName(), ex);
			ps.setNull(index, getSQLType(type));
		}
	}
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PreparedStatementUtil.class);
}
