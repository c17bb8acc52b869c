/*
 * Parses a step specification and adds consecutive RangeGrouper parts to the given grouper. The
 * specification is the text from the sixth character up to the first ')', holding start, increment
 * and stop separated by commas. Each Part gets a string of two colon-separated pieces. The part
 * list opens with an open-ended lower part and closes with an open-ended upper part. A positive
 * increment builds ascending parts and a negative one builds descending parts. A zero increment, a
 * wrong value count or a start on the wrong side of stop only logs a warning and adds nothing.
 */
package com.alvator.data2.grouping;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.math.BigDecimal;

public class NumericRangeSteps {
	
	public NumericRangeSteps(RangeGrouper rangeGrouper, DataType type, String rangeSpec) {
		m_Grouper = rangeGrouper;
		m_Type = type;
		int start = 5;
		// Only the whole list is trimmed, so a value with spaces around it makes its BigDecimal
		// constructor throw NumberFormatException.
		String steps = rangeSpec.substring(start, rangeSpec.indexOf(')')).trim();
		String[] values = steps.split(",");
		if (values.length == 3) {
			BigDecimal start2 = new BigDecimal(values[0]);
			BigDecimal increment = new BigDecimal(values[1]);
			BigDecimal stop = new BigDecimal(values[2]);
			int sign = increment.compareTo(new BigDecimal(0));
			if (sign > 0) {
				ascendingSteps(start2, increment, stop);
			} else if (sign < 0) {
				descendingSteps(start2, increment, stop);
			} else {
				m_Log.warn("increment is zero");
			}
		} else {
			m_Log.warn("incorrectly formed steps: " + steps);
		}
	}
	
	private void ascendingSteps(BigDecimal start, BigDecimal increment, BigDecimal stop) {
		if (start.compareTo(stop) > 0) {
			m_Log.warn("start>end with positive increment");
			return;
		}

		RangeGrouper.Part first = m_Grouper.new Part(m_Type, "<" + start.toPlainString() + ":<" +
				start.toPlainString());
		BigDecimal next;
		m_Grouper.addPart(first);
		// With start 0, increment 10 and stop 25, this loop adds "<10:0<10", "<20:10<20" and
		// "<25:20<25". The last step is cut back to stop.
		for (BigDecimal x = start; x.compareTo(stop) < 0; x = next) {
			next = x.add(increment);
			if (next.compareTo(stop) > 0) {
				next = stop;
			}
			RangeGrouper.Part part = m_Grouper.new Part(m_Type, "<" + next.toPlainString() + ":" +
					x.toPlainString() + "<" + next.toPlainString());
			m_Grouper.addPart(part);
		}
		RangeGrouper.Part last = m_Grouper.new Part(m_Type, ">=" + stop.toPlainString() + ":>=" +
				stop.toPlainString());
		m_Grouper.addPart(last);
	}
	
	private void descendingSteps(BigDecimal start, BigDecimal increment, BigDecimal stop) {
		if (start.compareTo(stop) < 0) {
			m_Log.warn("start<end with negative increment");
			return;
		}
		
		RangeGrouper.Part first = m_Grouper.new Part(m_Type, ">" + start.toPlainString() + ":>" + 
				start.toPlainString());
		m_Grouper.addPart(first);
		BigDecimal next;
		// Mirrors the ascending loop with the comparisons reversed. With start 10, increment -5
		// and stop 0, it adds ">5:10>5" and ">0:5>0".
		for (BigDecimal x = start; x.compareTo(stop) > 0; x = next) {
			next = x.add(increment);
			if (next.compareTo(stop) < 0) {
				next = stop;
			}
			RangeGrouper.Part part = m_Grouper.new Part(m_Type, ">" + next.toPlainString() + ":" +
					x.toPlainString() + ">" + next.toPlainString());
			m_Grouper.addPart(part);
		}
		RangeGrouper.Part last = m_Grouper.new Part(m_Type, "<=" + stop.toPlainString() + ":<=" +
				stop.toPlainString());
		m_Grouper.addPart(last);
		
	}
	
	private RangeGrouper m_Grouper;
	private DataType m_Type;
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(NumericRangeSteps.class);
}
