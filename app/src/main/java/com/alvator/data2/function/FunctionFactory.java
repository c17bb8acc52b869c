/*
 * Holds one shared prototype of each aggregate function and looks them up by name in two maps: one
 * for DECIMAL data and one for every other data type. The static initializer fills the general
 * map, copies it into the decimal map, and then adds the Decimal entries, so a DECIMAL lookup
 * falls back to the general function wherever no Decimal entry shares the key. getFunction hands
 * out the shared prototype itself, while newFunction hands out a clone with its own state. ALL,
 * CUBE and RECORD list the functions offered for selection, and FunctionLCR shows them in a Swing
 * list by name.
 */
package com.alvator.data2.function;

import com.alvator.data2.DataType;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class FunctionFactory {
	/**
	 * A null name yields the NullFunction prototype rather than null, but an unknown name yields
	 * null. The object returned is shared by every caller, so calling update on it changes the
	 * state that all of them see.
	 */
	public static Function getFunction(DataType dataType, String functionName) {
		if (functionName == null)
			return FN_NULL;
		
		// The type only chooses the map; every other type, including a null dataType, uses the
		// general map.
		if (dataType == DataType.DECIMAL)		// DecimalFunction for DecimalData
			return m_DecimalFunctions.get(functionName);
		else
			return m_Functions.get(functionName);
	}
	
	/**
	 * Uses the same lookup as getFunction, but clones the match so the caller gets its own state.
	 * A null name still returns the shared FN_NULL without cloning, and an unknown name returns
	 * null.
	 */
	public static Function newFunction(DataType dataType, String functionName) {
		if (functionName == null)
			return FN_NULL;
		
		Function func = null;

		if (dataType == DataType.DECIMAL)		// DecimalFunction for DecimalData
			func = m_DecimalFunctions.get(functionName);
		else
			func = m_Functions.get(functionName);
		
		if (func != null)
			return (Function)func.clone();
		else
			return null;
	}

	/**
	 * A Function is shown by getName() and any other value by String.valueOf. No translation
	 * happens here, and null stays null.
	 */
	public static Object getI18N(Object value) {
		if (value == null)
			return null;
		
		String s = null;
		
		if (value instanceof Function)
			s = ((Function)value).getName();
		else
			s = String.valueOf(value);

		return s;
	}

	/**
	 * Hands the converted value to the default renderer, so a list of functions shows their names
	 * instead of their toString output.
	 */
	public static class FunctionLCR extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, getI18N(value), index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Prototypes are shared by the maps and the arrays below, so any state set on one of them
	 * leaks into later lookups.
	 */
	private static final Function FN_AVERAGE = new Average();
	private static final Function FN_COMMA_SEPARATED_LIST = new CommaSeparatedList();
	private static final Function FN_COMMA_SEPARATED_SET = new CommaSeparatedSet();
	private static final Function FN_COUNT = new Count();
	private static final Function FN_COUNT_DISTINCT = new CountDistinct();
	private static final Function FN_FIRST = new First();
	private static final Function FN_LAST = new Last();
	private static final Function FN_MAX = new Max();
	private static final Function FN_MEDIAN = new Median();
	private static final Function FN_MIN = new Min();
	private static final Function FN_NULL = new NullFunction();
	private static final Function FN_PERCENT = new Percent();
	private static final Function FN_PERCENT_COUNT = new PercentCount();
	private static final Function FN_PERCENT100 = new Percent100();
	private static final Function FN_PERCENT_COUNT100 = new PercentCount100();
	private static final Function FN_PRODUCT = new Product();
	private static final Function FN_STANDARD_DEVIATION = new StandardDeviation();
	private static final Function FN_SUM = new Sum();
	private static final Function FN_VARIANCE = new Variance();
	
	// element functions in cube query
	private static final Function FN_NESTED_PERCENT = new NestedPercent();
	private static final Function FN_NESTED_PERCENT_COUNT = new NestedPercentCount();
	private static final Function FN_NESTED_PERCENT100 = new NestedPercent100();
	private static final Function FN_NESTED_PERCENT_COUNT100 = new NestedPercentCount100();

	// aggregate functions in cube query
	private static final Function FN_YTD = new YTD();
	private static final Function FN_MTD = new MTD();
	
	/**
	 * The Decimal prototypes appear only in the decimal map, never in ALL, CUBE or RECORD, so the
	 * selection lists always offer the general objects.
	 */
	private static final Function FN_DEC_AVERAGE = new DecimalAverage();
	private static final Function FN_DEC_MEDIAN = new DecimalMedian();
	private static final Function FN_DEC_PRODUCT = new DecimalProduct();
	private static final Function FN_DEC_STANDARD_DEVIATION = new DecimalStandardDeviation();
	private static final Function FN_DEC_SUM = new DecimalSum();
	private static final Function FN_DEC_VARIANCE = new DecimalVariance();
	private static final Function FN_DEC_PERCENT = new DecimalPercent();
	private static final Function FN_DEC_PERCENT_COUNT = new DecimalPercentCount();
	private static final Function FN_DEC_PERCENT100 = new DecimalPercent100();
	private static final Function FN_DEC_PERCENT_COUNT100 = new DecimalPercentCount100();
	
	private static final Function FN_DEC_NESTED_PERCENT = new DecimalNestedPercent();
	private static final Function FN_DEC_NESTED_PERCENT_COUNT = new DecimalNestedPercentCount();
	private static final Function FN_DEC_NESTED_PERCENT100 = new DecimalNestedPercent100();
	private static final Function FN_DEC_NESTED_PERCENT_COUNT100 = new DecimalNestedPercentCount100();

	/**
	 * Holds 18 functions; NullFunction, the nested percents, YTD and MTD are left out.
	 * LocalFunctionFactory appends CUBE or RECORD to this list when it needs them.
	 */
	public static final Function[] ALL = {
		FN_AVERAGE, FN_COMMA_SEPARATED_LIST, FN_COMMA_SEPARATED_SET, FN_COUNT,
		FN_COUNT_DISTINCT, FN_FIRST, FN_LAST, FN_MAX, FN_MEDIAN, FN_MIN, FN_PERCENT, FN_PERCENT100,
		FN_PERCENT_COUNT, FN_PERCENT_COUNT100, FN_PRODUCT, FN_STANDARD_DEVIATION, FN_SUM, FN_VARIANCE
	};
	
	public static final Function[] CUBE = {
		FN_NESTED_PERCENT, FN_NESTED_PERCENT100, FN_NESTED_PERCENT_COUNT, FN_NESTED_PERCENT_COUNT100,
		FN_YTD, FN_MTD
	};
	
	/**
	 * Is a subset of CUBE that holds only the two period functions.
	 */
	public static final Function[] RECORD = {
		FN_YTD, FN_MTD
	};
	
	/**
	 * Both maps are filled once by the static block below, and the shown code only reads them
	 * after that.
	 */
	private static Map<String, Function> m_Functions = new HashMap<String, Function>();
	private static Map<String, Function> m_DecimalFunctions = new HashMap<String, Function>();
	
	private static final String OLD_AVERAGE = "Avg";
	private static final String OLD_STANDARD_DEVIATION = "StdDev";
	private static final String OLD_VARIANCE = "Var";
	
	static {
		// Static fields initialize in textual order, so the prototypes declared above already
		// exist here. If this block came before them, getName() would be called on null.
		m_Functions.put(FN_AVERAGE.getName(), FN_AVERAGE);
		// The alias keys map to the same prototype as the full name, so a lookup by either string
		// gives the same object.
		m_Functions.put(OLD_AVERAGE, FN_AVERAGE);
		m_Functions.put(FN_COMMA_SEPARATED_LIST.getName(), FN_COMMA_SEPARATED_LIST);
		m_Functions.put(FN_COMMA_SEPARATED_SET.getName(), FN_COMMA_SEPARATED_SET);
		m_Functions.put(FN_COUNT.getName(), FN_COUNT);
		m_Functions.put(FN_COUNT_DISTINCT.getName(), FN_COUNT_DISTINCT);
		m_Functions.put(FN_MAX.getName(), FN_MAX);
		m_Functions.put(FN_MIN.getName(), FN_MIN);
		m_Functions.put(FN_MEDIAN.getName(), FN_MEDIAN);
		m_Functions.put(FN_NULL.getName(), FN_NULL);
		m_Functions.put(FN_PERCENT.getName(), FN_PERCENT);
		m_Functions.put(FN_PERCENT_COUNT.getName(), FN_PERCENT_COUNT);
		m_Functions.put(FN_PERCENT100.getName(), FN_PERCENT100);
		m_Functions.put(FN_PERCENT_COUNT100.getName(), FN_PERCENT_COUNT100);
		m_Functions.put(FN_PRODUCT.getName(), FN_PRODUCT);
		m_Functions.put(FN_STANDARD_DEVIATION.getName(), FN_STANDARD_DEVIATION);
		m_Functions.put(OLD_STANDARD_DEVIATION, FN_STANDARD_DEVIATION);
		m_Functions.put(FN_SUM.getName(), FN_SUM);
		m_Functions.put(FN_VARIANCE.getName(), FN_VARIANCE);
		m_Functions.put(OLD_VARIANCE, FN_VARIANCE);
		m_Functions.put(FN_FIRST.getName(), FN_FIRST);
		m_Functions.put(FN_LAST.getName(), FN_LAST);

		m_Functions.put(FN_NESTED_PERCENT.getName(), FN_NESTED_PERCENT);
		m_Functions.put(FN_NESTED_PERCENT_COUNT.getName(), FN_NESTED_PERCENT_COUNT);
		m_Functions.put(FN_NESTED_PERCENT100.getName(), FN_NESTED_PERCENT100);
		m_Functions.put(FN_NESTED_PERCENT_COUNT100.getName(), FN_NESTED_PERCENT_COUNT100);
		
		m_Functions.put(FN_YTD.getName(), FN_YTD);
		m_Functions.put(FN_MTD.getName(), FN_MTD);
		
		// Copies references, not objects, so both maps share the prototypes. This must run after
		// every general put, or those entries would be missing for DECIMAL. Example: (DECIMAL,
		// "Avg") then gives DecimalAverage, while (DECIMAL, "Count") gives the same Count as any
		// other type.
		m_DecimalFunctions.putAll(m_Functions);
		
		m_DecimalFunctions.put(FN_DEC_AVERAGE.getName(), FN_DEC_AVERAGE);
		m_DecimalFunctions.put(OLD_AVERAGE, FN_DEC_AVERAGE);
		m_DecimalFunctions.put(FN_DEC_MEDIAN.getName(), FN_DEC_MEDIAN);
		m_DecimalFunctions.put(FN_DEC_PERCENT.getName(), FN_DEC_PERCENT);
		m_DecimalFunctions.put(FN_DEC_PERCENT_COUNT.getName(), FN_DEC_PERCENT_COUNT);
		m_DecimalFunctions.put(FN_DEC_PERCENT100.getName(), FN_DEC_PERCENT100);
		m_DecimalFunctions.put(FN_DEC_PERCENT_COUNT100.getName(), FN_DEC_PERCENT_COUNT100);
		m_DecimalFunctions.put(FN_DEC_PRODUCT.getName(), FN_DEC_PRODUCT);
		m_DecimalFunctions.put(FN_DEC_STANDARD_DEVIATION.getName(), FN_DEC_STANDARD_DEVIATION);
		m_DecimalFunctions.put(OLD_STANDARD_DEVIATION, FN_DEC_STANDARD_DEVIATION);
		m_DecimalFunctions.put(FN_DEC_SUM.getName(), FN_DEC_SUM);
		m_DecimalFunctions.put(FN_DEC_VARIANCE.getName(), FN_DEC_VARIANCE);
		m_DecimalFunctions.put(OLD_VARIANCE, FN_DEC_VARIANCE);
		m_DecimalFunctions.put(FN_DEC_NESTED_PERCENT.getName(), FN_DEC_NESTED_PERCENT);
		m_DecimalFunctions.put(FN_DEC_NESTED_PERCENT_COUNT.getName(), FN_DEC_NESTED_PERCENT_COUNT);
		m_DecimalFunctions.put(FN_DEC_NESTED_PERCENT100.getName(), FN_DEC_NESTED_PERCENT100);
		m_DecimalFunctions.put(FN_DEC_NESTED_PERCENT_COUNT100.getName(), FN_DEC_NESTED_PERCENT_COUNT100);
	}
}
