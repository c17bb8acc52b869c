/*
 * Defines the column value types: each concrete type knows how to narrow, compare, default, size,
 * write and read its values, and registers itself by name when constructed. Lookups go by name
 * through the registry or by numeric id through a fixed table, and several ids and names resolve
 * to the same shared instance.
 */
package com.alvator.data2;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.types.BooleanDataType;
import com.alvator.data2.types.ByteArrayDataType;
import com.alvator.data2.types.DateDataType;
import com.alvator.data2.types.DecimalDataType;
import com.alvator.data2.types.DoubleDataType;
import com.alvator.data2.types.LongDataType;
import com.alvator.data2.types.StringDataType;
import com.alvator.data2.types.TimeDataType;
import com.alvator.data2.types.TimestampDataType;
import com.alvator.data2.types.UnknownDataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class DataType implements Comparator<Object> {

	/**
	 * Declared before the shared instances so the map already exists when their constructors
	 * register into it; moved below them, construction would hit a null map.
	 */
	private static Map<String, DataType> m_DataTypes = new HashMap<String, DataType>();
	
	public static DataType getInstance(int id){
		// A plain array index: an id outside 0 to 18 throws instead of returning UNKNOWN, unlike
		// the name lookup.
		return TYPES_BY_ID[id];
	}

	public static DataType getInstance(String name){
		DataType dt = m_DataTypes.get(name);
		// Unregistered names are logged and mapped to UNKNOWN, so callers never get null.
		if (dt == null){
			ElxLoggerJ.getLogger(DataType.class).error("Unknown data type: " + name);
			return UNKNOWN;
		}
		return dt;
	}

	protected DataType(){
		m_DataTypes.put(getTypeName(), this);
	}
	
	public abstract int getTypeId();

	public abstract String getTypeName();

	public abstract boolean isNumeric();

	public abstract Object narrow(Object o);

	public abstract int compare(Object o1, Object o2);

	public abstract Object defaultValue();

	public abstract int writeLength(Object o);

	public abstract void write(DataOutputStream out, Object o) throws IOException;

	public abstract Object read(DataInputStream in) throws IOException;

	public String toString(){
		return getTypeName();
	}

	/* ===================
	 * Shared instances; each registers itself by type name on construction
	 * =================== */

	public static final DataType BOOLEAN = new BooleanDataType();
	public static final DataType BYTE_ARRAY = new ByteArrayDataType();
	public static final DataType DATE = new DateDataType();
	public static final DataType DECIMAL = new DecimalDataType();
	public static final DataType DOUBLE = new DoubleDataType();
	public static final DataType LONG = new LongDataType();
	public static final DataType STRING = new StringDataType();
	public static final DataType TIME = new TimeDataType();
	public static final DataType TIMESTAMP = new TimestampDataType();
	public static final DataType UNKNOWN = new UnknownDataType();

	public static final DataType[] TYPES = { BOOLEAN, BYTE_ARRAY, DATE, DECIMAL, DOUBLE, LONG, STRING, TIME,
			TIMESTAMP, UNKNOWN };

	/**
	 * The position is the id; for example, index 18 gives DECIMAL, and indexes 5 and 6 both give
	 * DOUBLE.
	 */
	public static final DataType[] TYPES_BY_ID = { UNKNOWN, LONG, STRING, BOOLEAN, DATE, DOUBLE, DOUBLE,
			BYTE_ARRAY, LONG, STRING, LONG, LONG, TIME, TIMESTAMP, STRING, BYTE_ARRAY, BYTE_ARRAY, BYTE_ARRAY,
			DECIMAL };
	
	static {
		// Runs after the instances exist and adds alias names that resolve to them, for example
		// Integer to LONG.
		m_DataTypes.put("Object", BYTE_ARRAY);
		m_DataTypes.put("Blob", BYTE_ARRAY);
		m_DataTypes.put("Byte", LONG);
		m_DataTypes.put("Short", LONG);
		m_DataTypes.put("Integer", LONG);
		m_DataTypes.put("Float", DOUBLE);
		m_DataTypes.put("Character", STRING);
		m_DataTypes.put("Clob", STRING);
		m_DataTypes.put("XML", STRING);
	}

	/**
	 * Each constant indexes its own instance in TYPES_BY_ID; for example, LONG_ID 8 gives LONG.
	 */
	public static final int UNKNOWN_ID = 0;
	public static final int STRING_ID = 2;
	public static final int BOOLEAN_ID = 3;
	public static final int DATE_ID = 4;
	public static final int DOUBLE_ID = 6;
	public static final int LONG_ID = 8;
	public static final int TIME_ID = 12;
	public static final int TIMESTAMP_ID = 13;
	public static final int BYTE_ARRAY_ID = 17;
	public static final int DECIMAL_ID = 18;
	
}
