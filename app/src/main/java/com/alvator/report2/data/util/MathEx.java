/*
 * Static aggregate helpers that take a Data record, find its DataTable and current group, look a
 * column up by name in the table's schema, and ask the table for the average, max, min, sum or
 * standard deviation over that group. Each of these returns null and logs a warning when the
 * record has no table or the column name is not in the schema. It also holds NaN checks, the
 * constants E and PI, and angle conversions.
 */
package com.alvator.report2.data.util;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.Data;
import com.alvator.data2.DataTable;
import com.alvator.data2.GroupNode;

public final class MathEx {
	public static Object average(Data record, String columnName) {
		DataTable dataTable = record.getDataTable();
		if(dataTable != null) {
			int columnIndex = -1;
			GroupNode groupNode = record.getGroup();
			// The column index is assigned inside the condition; a negative index means the name
			// is not in the schema.
			if((columnIndex = dataTable.getSchema().getColumnIndex(columnName)) >= 0) {
				return dataTable.average(groupNode, columnIndex);
			}
			else {
				m_Log.warn("Average: Field not found: " + columnName);
			}
		}
		else {
			m_Log.warn("Average only supported for DataTable");
		}
		
		return null;
	}

	public static Object count(Data record) {
		if(record.getDataTable() != null) {
			GroupNode groupNode = record.getGroup();
			// Counts rows from the group's bounds alone, with no column: start 3 and stop 7 give 7
			// - 3 + 1 = 5.
			return groupNode.getStop() - groupNode.getStart() + 1;
		}
		else {
			m_Log.warn("Count only supported for DataTable");
		}
		
		return null;
	}

	public static Object max(Data record, String columnName) {
		DataTable dataTable = record.getDataTable();
		if(dataTable != null) {
			int columnIndex = -1;
			GroupNode groupNode = record.getGroup();

			// Same lookup and null-on-failure pattern as average().
			if((columnIndex = dataTable.getSchema().getColumnIndex(columnName)) >= 0) {
				return dataTable.max(groupNode, columnIndex);
			}
			else {
				m_Log.warn("Max: Field not found: " + columnName);
			}
		}
		else {
			m_Log.warn("Max only supported for DataTable");
		}
		
		return null;
	}

	public static Object min(Data record, String columnName) {
		DataTable dataTable = record.getDataTable();
		if(dataTable != null) {
			int columnIndex = -1;
			GroupNode groupNode = record.getGroup();

			if((columnIndex = dataTable.getSchema().getColumnIndex(columnName)) >= 0) {
				return dataTable.min(groupNode, columnIndex);
			}
			else {
				m_Log.warn("Min: Field not found: " + columnName);
			}
		}
		else {
			m_Log.warn("Min only supported for DataTable");
		}
		
		return null;
	}

	public static Object sum(Data record, String columnName) {
		DataTable dataTable = record.getDataTable();
		if(dataTable != null) {
			int columnIndex = -1;
			GroupNode groupNode = record.getGroup();

			if((columnIndex = dataTable.getSchema().getColumnIndex(columnName)) >= 0) {
				return dataTable.sum(groupNode, columnIndex);
			}
			else {
				m_Log.warn("Sum: Field not found: " + columnName);
			}
		}
		else {
			m_Log.warn("Sum only supported for DataTable");
		}
		
		return null;
	}

	public static Object standardDeviation(Data record, String columnName) {
		DataTable dataTable = record.getDataTable();
		if(dataTable != null) {
			int columnIndex = -1;
			GroupNode groupNode = record.getGroup();

			if((columnIndex = dataTable.getSchema().getColumnIndex(columnName)) >= 0) {
				// Also feeds var(), which squares this result.
				return dataTable.standardDeviation(groupNode, columnIndex);
			}
			else {
				m_Log.warn("StandardDeviation: Field not found: " + columnName);
			}
		}
		else {
			m_Log.warn("StandardDeviation only supported for DataTable");
		}
		
		return null;
	}

	public static Object var(Data record, String columnName) {
		// Variance is derived as the square of the standard deviation, so 1.5 gives 2.25; a null
		// or non-Double result is returned as it is.
		Object obj = standardDeviation(record, columnName);
		if(obj != null) {
			if(obj instanceof Double) {
				return new Double(Math.pow(((Double)obj).doubleValue(), 2d));
			}
		}
		
		return obj;
	}

    /**
     * Is number a NaN?
     *
     * @param value
     *            Number
     * @return boolean
     */
	public static boolean isNaN(Number value) {
		// A null value throws NullPointerException when doubleValue() is called.
		return Double.isNaN(value.doubleValue());
	}

    /**
     * Is number a NaN?
     *
     * @param value
     *            float
     * @return boolean
     */
	public static boolean isNaN(float value) {
		return Float.isNaN(value);
	}

    /**
     * Is number NaN?
     *
     * @param value
     *            double
     * @return boolean
     */
	public static boolean isNaN(double value) {
		return Double.isNaN(value);
	}

    /**
     * Returns the e constant (Euler's number) defined in math
     *
     * @return double
     */
	public static double E() {
		return Math.E;
	}

    /**
     * Returns the value of pi defined in math
     *
     * @return double
     */
	public static double PI() {
		return Math.PI;
	}

    /**
     * Converts radians to degrees
     *
     * @param x
     *            double
     * @return double
     */
	public static double toDegrees(double x) {
		// Scales by 360 degrees over a full turn of 2π radians: π gives 180.
		return (x / (2.0 * Math.PI)) * 360.00d;
	}

    /**
     * Converts degrees to radians
     *
     * @param x
     *            double
     * @return double
     */
	public static double toRadians(double x) {
		// Inverse of toDegrees(): 180 gives (180 / 360) * 2π = π.
		return (x / 360.0d) * 2.0 * Math.PI;
	}
	
	/**
	 * Used for the warnings logged by the aggregate helpers.
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MathEx.class);
}
