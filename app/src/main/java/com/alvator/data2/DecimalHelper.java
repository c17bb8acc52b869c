/*
 * Builds, once at class load, the shared MathContext used for BigDecimal division, such as the
 * averages and variances in DataTable.
 */
package com.alvator.data2;

import com.alvator.arch.ElxLoggerJ;

import java.math.MathContext;
import java.math.RoundingMode;

public class DecimalHelper {

	private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_EVEN;
	private static final int PRECISION = 8;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DecimalHelper.class);

	public static MathContext MATH_CONTEXT = null;

	static {

		String text = System.getProperty("elx.math.context");
		// A missing property gives 8 digits with HALF_EVEN; an unparseable one falls back to the
		// same after a warning.
		try {
			if(text != null){
				MATH_CONTEXT = new MathContext(text);
			} else {
				MATH_CONTEXT = new MathContext(PRECISION, ROUNDING_MODE);
			}
		} catch(Exception ex){
			MATH_CONTEXT = new MathContext(PRECISION, ROUNDING_MODE);
			m_Log.warn("Can't apply elx.math.context:" + ex, ex);
		}
		m_Log.info("Math Context defined as: " + MATH_CONTEXT);
	}
}
