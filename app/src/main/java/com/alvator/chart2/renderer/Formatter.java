/*
 * Turns a chart Format spec into a java.text formatter for a given locale. buildFormatter is the
 * entry point: a "Date/Time" spec becomes a SimpleDateFormat or DateFormat, and every other type
 * goes through buildNumberFormatter. That method picks a locale currency, number or percent
 * DecimalFormat and applies the spec's digit and grouping settings through configNumberFormatter.
 * getDefaultNumberFormatter gives the same four number types without any spec settings. The build
 * methods call getType().equals, so they need a non-null type; isNone and notNone let callers
 * screen out a missing spec or one typed "None" first.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.model.Format;
import com.alvator.util.format.Percent100FormatWrapper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formatter {

    /**
     * A null spec, a null type and the literal type "None" all count as no formatting.
     */
    public static boolean isNone(Format format) {
        if (format == null)
            return true;
        String type = format.getType();
        return type == null || "None".equals(type);
    }

    public static boolean notNone(Format format) {
        return !isNone(format);
    }

    /**
     * Maps the four number type names to plain locale formatters with JDK default digit settings.
     * Any other name, "Date/Time" included, gives null, and a null type throws
     * NullPointerException.
     */
    public static NumberFormat getDefaultNumberFormatter(String type,
                                                         Locale locale) {
        if (type.equals("Currency")) {
            return (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        } else if (type.equals("Number")) {
            return (DecimalFormat) NumberFormat.getNumberInstance(locale);
        } else if (type.equals("Percent")) {
            return (DecimalFormat) NumberFormat.getPercentInstance(locale);
        } else if (type.equals("Percent100")) {
            DecimalFormat f = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            return new Percent100FormatWrapper(f);
        } else {
            return null;
        }
    }

    /**
     * A non-empty custom pattern wins over the type. Otherwise the type picks the locale
     * formatter, which is then tuned from the spec. An unrecognised type returns null.
     */
    public static NumberFormat buildNumberFormatter(Format formatSpec,
                                                    Locale locale) {
        String customPat = formatSpec.getCustomPattern();
        if (StringUtil.notEmpty(customPat)) {
            // The pattern is parsed as-is, and the spec's digit and grouping settings are not
            // applied to it.
            return new DecimalFormat(customPat);
        }

        String type = formatSpec.getType();
        if (type.equals("Currency")) {
            DecimalFormat f = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            configNumberFormatter(f, formatSpec);
            return f;
        } else if (type.equals("Number")) {
            DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            configNumberFormatter(f, formatSpec);
            return f;
        } else if (type.equals("Percent")) {
            DecimalFormat f = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            configNumberFormatter(f, formatSpec);
            return f;
        } else if (type.equals("Percent100")) {
            // The percent formatter is configured before it is wrapped, so the wrapper receives
            // the finished settings.
            DecimalFormat f = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            configNumberFormatter(f, formatSpec);
            return new Percent100FormatWrapper(f);
        } else {
            return null;
        }
    }


    /**
     * Returns null for a type that is neither "Date/Time" nor one of the four number types.
     */
    public static java.text.Format buildFormatter(Format formatSpec,
                                                  Locale locale) {
        String type = formatSpec.getType();

        // Date/Time never builds a number formatter; a custom pattern there is a date pattern.
        java.text.Format f = type.equals("Date/Time") ? null : buildNumberFormatter(formatSpec, locale);

        if (type.equals("Date/Time")) {
            String customPat = formatSpec.getCustomPattern();
            if (StringUtil.notEmpty(customPat))
                return new SimpleDateFormat(customPat, locale);
            // getStyle returns -1 for a missing or "None" style, so the branches below can tell
            // which half of the date and time the spec asks for.
            int dateStyle = getStyle(formatSpec.getDateFormat());
            int timeStyle = getStyle(formatSpec.getTimeFormat());

            // With both styles absent, the result falls back to a SHORT time-only format. For
            // example, date "None" with time null gives getTimeInstance(SHORT). Date "Long" with
            // time "None" gives getDateInstance(LONG).
            if (dateStyle == -1) {
                if (timeStyle == -1)
                    timeStyle = DateFormat.SHORT;

                f = DateFormat.getTimeInstance(timeStyle, locale);
            } else {
                if (timeStyle == -1) {
                    f = DateFormat.getDateInstance(dateStyle, locale);
                } else {
                    f = DateFormat.getDateTimeInstance(dateStyle, timeStyle,
                            locale);
                }
            }
        }

        return f;
    }

    /**
     * Callers pass a DecimalFormat, which the cast further down relies on. Any exception is logged
     * and swallowed, so the formatter keeps every setting applied before the failing one.
     */
    private static void configNumberFormatter(NumberFormat format,
                                              Format formatSpec) {
        try {
            // Minimum is set before maximum, and NumberFormat moves the other bound to keep min ≤
            // max. For min 5 and max 3, both end up as 3.
            format.setMinimumIntegerDigits(formatSpec.getMinIntegerDigits());
            format.setMaximumIntegerDigits(formatSpec.getMaxIntegerDigits());
            format.setMinimumFractionDigits(formatSpec.getMinFractionDigits());
            format.setMaximumFractionDigits(formatSpec.getMaxFractionDigits());
            format.setGroupingUsed(formatSpec.isGroupingUsed());
            DecimalFormat dFormat = (DecimalFormat) format;
            dFormat.setGroupingSize(formatSpec.getGroupingSize());
            dFormat.setDecimalSeparatorAlwaysShown(formatSpec.isDecimalSeparatorAlwaysShown());

            // Show NaN values as the plain text "NaN"
            DecimalFormatSymbols fSym = dFormat.getDecimalFormatSymbols();
            // getDecimalFormatSymbols returns a copy, so the edited symbols only take effect once
            // they are set back on the next line.
            fSym.setNaN("NaN");
            dFormat.setDecimalFormatSymbols(fSym);

        } catch (Exception e) {
            m_Log.warn("configNumberFormatter: " + e);
        }
    }

    /**
     * -1 cannot clash with the DateFormat style constants, which are 0 to 3. An unrecognised name
     * such as "Tiny" falls through to SHORT.
     */
    private static int getStyle(String nameOfStyle) {
        if (nameOfStyle == null || nameOfStyle.equals("None"))
            return -1;
        else if (nameOfStyle.equals("Full"))
            return DateFormat.FULL;
        else if (nameOfStyle.equals("Long"))
            return DateFormat.LONG;
        else if (nameOfStyle.equals("Medium"))
            return DateFormat.MEDIUM;
        else if (nameOfStyle.equals("Short"))
            return DateFormat.SHORT;
        else
            return DateFormat.SHORT;
    }

    /**
     * A class of <code>ElxLogger</code> for logging
     */
    public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Formatter.class);

}
