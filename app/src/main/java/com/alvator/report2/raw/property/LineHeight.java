package com.alvator.report2.raw.property;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;

import java.util.Locale;

/**
 * Classes for doing CSS line height lengths.
 */

public abstract class LineHeight {

    /**
     * A null or empty input gives NORMAL. Surrounding whitespace is trimmed and matching is
     * case-insensitive, so " Normal " also gives NORMAL.
     */
    public static LineHeight getInstance(String i_String) {
        if (StringUtil.isEmpty(i_String)) {
            return NORMAL;

        }
        i_String = i_String.trim();
        // Lowercases with the root locale, so unit and keyword matching does not depend on the
        // runtime locale.
        String str = i_String.toLowerCase(Locale.ROOT);

        if (NORMAL_ID.equals(str)) {
            return NORMAL;

        }
        try {
            // Special case: "24%" parses as a multiplier but we want to treat
            // it as a percentage.
            if (str.endsWith("%")) {
                // Strips the '%' and divides by 100, so "24%" becomes a multiplier of 0.24. The
                // stored text keeps the '%'.
                i_String = str.substring(0, str.length() - 1).trim();
                return new MultiplierLineHeight(str, i_String, 100f);

            }
            // This runs after the '%' check and before the plain multiplier fallback. A value
            // ending in a unit is absolute; anything else is read as a bare multiplier, so "1.5"
            // gives 1.5 times the default size.
            for (int ii = 0; ii < UNITS.length; ii++) {
                String unit = UNITS[ii];
                if (str.endsWith(unit)) {
                    return new AbsoluteLineHeight(str, ii);

                }
            }
            return new MultiplierLineHeight(str, str, 1);

        } catch (NumberFormatException ex) {
            // Unparseable text, such as an unknown unit like "2em", falls back to NORMAL with a
            // warning instead of throwing.
            m_Log.warn("Can't parse LineHeight: \"" + str + "\"");
            return NORMAL;

        }
    }

    /** @return the line height value, given a default point size. */
    public abstract float getValue(float i_DefaultPointSize);

    /** Normal line height. */
    private static class NormalLineHeight
                   extends LineHeight {

        /** @return the line height value, given a default point size. */
        @Override
        public float getValue(float i_DefaultPointSize) {
            // Normal equals the default point size, the same as a multiplier of 1.
            return i_DefaultPointSize;

        }

        /** @return a String representation. */
        @Override
        public String toString() {
            return NORMAL_ID;

        }

    }

    /** Multiplier line height. */
    private static class MultiplierLineHeight
                   extends LineHeight {

        private String m_String;
        private float m_Multiplier;

        /**
         * Constructor.
         *
         * @param i_String a String representation.
         * @param i_Numerator a numerator string.
         * @param i_Divisor a divisor factor.
         */
        public MultiplierLineHeight(String i_String, String i_Numerator,
                                    float i_Divisor) {
            m_String = i_String;
            // The numerator is parsed here, so a bad number throws NumberFormatException to
            // getInstance, which catches it.
            m_Multiplier = Float.parseFloat(i_Numerator) / i_Divisor;

        }

        /** @return the line height value, given a default point size. */
        @Override
        public float getValue(float i_DefaultPointSize) {
            return i_DefaultPointSize * m_Multiplier;

        }

        /** @return a String representation. */
        @Override
        public String toString() {
            return m_String;

        }

    }

    /** Absolute line height. */
    private static class AbsoluteLineHeight
                   extends LineHeight {

        private String m_String;
        private float m_Absolute;

        /**
         * Constructor.
         *
         * @param i_String a String representation.
         * @param i_UnitInx an index into the unit arrays.
         */
        public AbsoluteLineHeight(String i_String, int i_UnitInx) {
            m_String = i_String;
            // Drops exactly two trailing characters, so every entry in UNITS must be two letters
            // long.
            m_Absolute = Float.parseFloat(
                            i_String.substring(0, i_String.length() - 2).trim()
                            ) * MULTIPLIER[i_UnitInx];

        }

        /** @return the line height value, given a default point size. */
        @Override
        public float getValue(float i_DefaultPointSize) {
            // An absolute height ignores the default point size.
            return m_Absolute;

        }

        /** @return a String representation. */
        @Override
        public String toString() {
            return m_String;

        }

    }

    /**
     * Multiplication factor for each absolute length unit.
     */
    private static final String [] UNITS = {
        "px", "in", "mm", "tw"
    };
    /**
     * Parallel to UNITS by index. For example, "2in" gives 2 × 1440 = 2880 and "10mm" gives about
     * 566.9. The mm factor is 1440 / 25.4.
     */
    private static final float [] MULTIPLIER = {
        20, 1440, 056.692913f, 1
    };

    /**
     * NORMAL is initialized before m_Log. Static initialization does not call getInstance, so the
     * logger is never used before it is set.
     */
    public static final LineHeight NORMAL = new NormalLineHeight();
    public static final String NORMAL_ID = "normal";

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LineHeight.class);

}
