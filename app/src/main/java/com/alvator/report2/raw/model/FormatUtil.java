/*
 * Turns a report Format description into a java.text.Format for a given locale. buildFormatter
 * branches on the type string. The three numeric types start from the locale's currency, number or
 * percent DecimalFormat and hand it to configNumberFormatter. Date/Time uses either a custom
 * pattern or the date and time styles mapped by getStyle. Custom patterns in both paths first pass
 * through ArgumentMap.substitute when a ReportSubstitution callback can be created by class name,
 * and a Date/Time format with neither a date nor a time style yields a NullFormat that prints
 * nothing.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.util.ClassUtil;
import com.alvator.util.FastDateFormat;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatUtil
{
    /**
     * Returns null for any type other than Currency, Number, Percent or Date/Time, so callers must
     * handle a missing formatter; a null locale means the JVM default locale.
     */
    public static java.text.Format buildFormatter(Format fmt, Locale locale)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }

        String type = fmt.getType();
        if ("Currency".equals(type))
        {
            DecimalFormat fmter = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            configNumberFormatter(fmter, fmt);
            return fmter;
        }
        else if ("Number".equals(type))
        {
            DecimalFormat fmter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            configNumberFormatter(fmter, fmt);
            return fmter;
        }
        else if ("Percent".equals(type))
        {
            DecimalFormat fmter = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            configNumberFormatter(fmter, fmt);
            return fmter;
        }
        else if ("Date/Time".equals(type))
        {
            // A non-empty custom pattern takes precedence over the date and time style settings.
            String pattern = fmt.getCustomPattern();
            if (StringUtil.notEmpty(pattern))
            {
                ArgumentMap.ICallback cb = getSubstitution();
                if (cb != null)
                {
                    pattern = ArgumentMap.substitute(pattern, cb);
                }

                return new SimpleDateFormat(pattern, locale);
            }
            else
            {
                int dateStyle = getStyle(fmt.getDateFormat());
                int timeStyle = getStyle(fmt.getTimeFormat());

                java.text.Format formatter = null;
                // -1 from getStyle means None or absent; e.g. date None with time Short gives a
                // time-only FastDateFormat, while date Long with time None gives
                // DateFormat.getDateInstance(DateFormat.LONG, locale).
                if (dateStyle == -1)
                {
                    if (timeStyle == -1)
                    {
                        formatter = new NullFormat();
                    }
                    else
                    {
                        formatter = FastDateFormat.getTimeInstance(timeStyle, locale);
                    }
                }
                else if (timeStyle == -1)
                {
                    formatter = DateFormat.getDateInstance(dateStyle, locale);
                }
                else
                {
                    formatter = FastDateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
                }

                return formatter;
            }
        }

        return null;
    }

    /**
     * Creates the substitution callback reflectively on every call; both callers treat a null
     * result as no substitution.
     */
    static private ArgumentMap.ICallback getSubstitution()
    {
        return (ArgumentMap.ICallback) ClassUtil.newInstance("com.alvator.report2.logical.ReportSubstitution");
    }

    /**
     * Applies either the custom pattern or the individual digit and grouping settings, not both;
     * the digit and grouping fields of fmt are ignored whenever a custom pattern is present.
     */
    static private void configNumberFormatter(NumberFormat fmter, Format fmt)
    {
        String pattern = fmt.getCustomPattern();
        if (StringUtil.notEmpty(pattern))
        {
            ArgumentMap.ICallback cb = getSubstitution();
            if (cb != null)
            {
                pattern = ArgumentMap.substitute(pattern, cb);
            }

            if (fmter instanceof DecimalFormat)
            {
                DecimalFormat df = (DecimalFormat) fmter;
                df.applyPattern(pattern);
                // DecimalFormat.getDecimalFormatSymbols returns a copy, so the edited symbols only
                // take effect once set back; NaN values then print as the literal text NaN.
                DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
                dfs.setNaN("NaN");
                df.setDecimalFormatSymbols(dfs);
            }
            else
            {
                m_Log.warn("Can only apply custom pattern to a DecimalFormat");
            }
        }
        else
        {
            // Any exception here, including a failed cast to DecimalFormat, is only logged, and
            // the setters that ran before it stay applied.
            try
            {
                fmter.setMinimumIntegerDigits(fmt.getMinIntegerDigits());
                fmter.setMaximumIntegerDigits(fmt.getMaxIntegerDigits());
                fmter.setMinimumFractionDigits(fmt.getMinFractionDigits());
                fmter.setMaximumFractionDigits(fmt.getMaxFractionDigits());
                fmter.setGroupingUsed(fmt.isGroupingUsed());
                DecimalFormat df = (DecimalFormat) fmter;
                df.setGroupingSize(fmt.getGroupingSize());
                df.setDecimalSeparatorAlwaysShown(fmt.isDecimalSeparatorAlwaysShown());
                DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
                dfs.setNaN("NaN");
                df.setDecimalFormatSymbols(dfs);
            }
            catch (Exception e)
            {
                m_Log.warn("configNumberFormatter: " + e);
            }
        }
    }

    /**
     * Maps a style name to a DateFormat constant; null or None gives -1, and any unrecognised name
     * falls back to SHORT, e.g. "Tiny" gives DateFormat.SHORT.
     */
    static private int getStyle(String style)
    {
        if ((style == null) || style.equals("None"))
        {
            return -1;
        }
        else if (style.equals("Full"))
        {
            return DateFormat.FULL;
        }
        else if (style.equals("Long"))
        {
            return DateFormat.LONG;
        }
        else if (style.equals("Medium"))
        {
            return DateFormat.MEDIUM;
        }
        else if (style.equals("Short"))
        {
            return DateFormat.SHORT;
        }
        else
        {
            return DateFormat.SHORT;
        }
    }

    static private ElxLoggerJ m_Log = ElxLoggerJ.getLogger(FormatUtil.class);

    /**
     * NullFormatter
     */
    private static class NullFormat extends java.text.Format
    {

        /**
         * Appends nothing, so every formatted value prints as empty text.
         */
        public StringBuffer format(Object o, StringBuffer sb, FieldPosition fp)
        {
            return sb;
        }

        /**
         * Returns null without moving the parse position, which Format.parseObject(String) reports
         * as a ParseException.
         */
        public Object parseObject(String text, ParsePosition sp)
        {
            return null;
        }
    }
}
