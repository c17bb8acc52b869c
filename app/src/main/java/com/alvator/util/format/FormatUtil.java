/*
 * Builds java.text formatters from an IFormat description and a locale. buildFormatter branches on
 * the type. The number, currency and both percent types get a locale number instance tuned by
 * configNumberFormatter. The date/time type uses either a custom pattern or date and time styles
 * mapped by getStyle. Custom patterns first go through a substitution callback created by class
 * name, when one is obtained. isNone lets callers skip formats that need no formatting.
 */
package com.alvator.util.format;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.ArgumentMap.ICallback;
import com.alvator.util.ClassUtil;
import com.alvator.util.FastDateFormat;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatUtil
{

  public static boolean isNone(IFormat format)
  {
    // A null format or a null type counts as none, the same as the NONE constant.
    if (format == null)
      return true;
    String type = format.getType();
    return (type == null || IFormat.NONE.equals(type));
  }

  public static boolean notNone(IFormat format)
  {
    return !isNone(format);
  }

  /**
   * Returns an untuned locale formatter for the number types and null for any other type,
   * including date/time. PERCENT100 wraps a percent instance so values are divided by 100 first.
   */
  public static NumberFormat getDefaultNumberFormatter(String type, Locale locale)
  {
    if (type.equals(IFormat.CURRENCY))
      return (DecimalFormat) NumberFormat.getCurrencyInstance(locale);

    else if (type.equals(IFormat.NUMBER))
      return (DecimalFormat) NumberFormat.getNumberInstance(locale);

    else if (type.equals(IFormat.PERCENT))
      return (DecimalFormat) NumberFormat.getPercentInstance(locale);

    else if (type.equals(IFormat.PERCENT100))
    {
      DecimalFormat dfmt = (DecimalFormat) NumberFormat.getPercentInstance(locale);
      return new Percent100FormatWrapper(dfmt);
    }
    else
      return null;
  }

  public static Format buildFormatter(IFormat fmtFormat, Locale locale)
  {
    Locale l = locale;
    if (l == null)
      l = Locale.getDefault();

    Format fmt = null;
    // The type is compared with equals, so it must be non-null, which isNone checks. A type
    // matching no branch leaves fmt null, and null is returned.
    String type = fmtFormat.getType();
    if (type.equals(IFormat.CURRENCY))
    {
      fmt = NumberFormat.getCurrencyInstance(l);
      configNumberFormatter((DecimalFormat) fmt, fmtFormat);
    }
    else if (type.equals(IFormat.NUMBER))
    {
      fmt = NumberFormat.getNumberInstance(l);
      configNumberFormatter((DecimalFormat) fmt, fmtFormat);
    }
    else if (type.equals(IFormat.PERCENT))
    {
      fmt = NumberFormat.getPercentInstance(l);
      configNumberFormatter((DecimalFormat) fmt, fmtFormat);
    }
    else if (type.equals(IFormat.PERCENT100))
    {
      // The wrapper holds percent, so configuring percent afterwards still affects the returned
      // formatter.
      NumberFormat percent = NumberFormat.getPercentInstance(l);
      fmt = new Percent100FormatWrapper(percent);
      configNumberFormatter((DecimalFormat) percent, fmtFormat);
    }
    else if (type.equals(IFormat.DATE_TIME))
    {
      String pattern = fmtFormat.getCustomPattern();
      // A non-empty custom pattern wins and returns at once, ignoring the date and time styles.
      if (StringUtil.notEmpty(pattern))
      {
        ICallback cb = getSubstitution();
        if (cb != null)
          pattern = ArgumentMap.substitute(pattern, cb);
        return new SimpleDateFormat(pattern, l);
      }
      int dateStyle = getStyle(fmtFormat.getDateFormat());
      int timeStyle = getStyle(fmtFormat.getTimeFormat());
      // -1 marks an absent part. Both absent gives a NullFormat that prints nothing; otherwise a
      // date-only, time-only or combined instance is built. For example, a Medium date with a None
      // time gives getDateInstance(MEDIUM, l).
      if (dateStyle == -1)
      {
        if (timeStyle == -1)
          fmt = new NullFormat();
        else
          fmt = FastDateFormat.getTimeInstance(timeStyle, l);
      }
      else
      {
        if (timeStyle == -1)
          fmt = DateFormat.getDateInstance(dateStyle, l);
        else
          fmt = FastDateFormat.getDateTimeInstance(dateStyle, timeStyle, l);
      }
    }
    return fmt;
  }

  /**
   * Creates a new callback on each call; callers leave the pattern unchanged when this yields
   * null.
   */
  private static ICallback getSubstitution()
  {
    return (ICallback)ClassUtil.newInstance("com.alvator.report2.logical.ReportSubstitution");
  }

  /**
   * A custom pattern replaces the digit, grouping and separator settings entirely; without one,
   * those settings are copied from the IFormat.
   */
  private static void configNumberFormatter(NumberFormat nf, IFormat fmt)
  {
    String pattern = fmt.getCustomPattern();
    if (StringUtil.notEmpty(pattern))
    {
      ICallback cb = getSubstitution();
      if (cb != null)
        pattern = ArgumentMap.substitute(pattern, cb);
      if (nf instanceof DecimalFormat)
      {
        DecimalFormat dnf = (DecimalFormat)nf;
        dnf.applyPattern(pattern);
        // Render NaN as the literal "NaN"
        DecimalFormatSymbols dfs = dnf.getDecimalFormatSymbols();
        dfs.setNaN("NaN");
        dnf.setDecimalFormatSymbols(dfs);
      }
      else
        m_Log.warn("Can only apply custom pattern to a DecimalFormat");
    }
    else
    {
      // Any exception here, such as the cast to DecimalFormat failing, is logged and keeps the
      // settings applied before it.
      try
      {
        DecimalFormat dnf = null;
        nf.setMinimumIntegerDigits(fmt.getMinIntegerDigits());
        nf.setMaximumIntegerDigits(fmt.getMaxIntegerDigits());
        nf.setMinimumFractionDigits(fmt.getMinFractionDigits());
        nf.setMaximumFractionDigits(fmt.getMaxFractionDigits());
        nf.setGroupingUsed(fmt.isGroupingUsed());
        dnf = (DecimalFormat)nf;
        dnf.setGroupingSize(fmt.getGroupingSize());
        dnf.setDecimalSeparatorAlwaysShown(fmt.isDecimalSeparatorAlwaysShown());
        // Render NaN as the literal "NaN"
        DecimalFormatSymbols dfs = dnf.getDecimalFormatSymbols();
        dfs.setNaN("NaN");
        dnf.setDecimalFormatSymbols(dfs);
      }
      catch (Exception e)
      {
        m_Log.warn("configNumberFormatter: " + e);
      }
    }
  }

  /**
   * null or NONE map to -1 and the four style names to their DateFormat constants; any other
   * string stays SHORT, so "Brief" gives DateFormat.SHORT.
   */
  private static int getStyle(String format)
  {
    int style = DateFormat.SHORT;
    if (format == null || format.equals(IFormat.NONE))
      style = -1;
    else if (format.equals(IFormat.FULL))
      style = DateFormat.FULL;
    else if (format.equals(IFormat.LONG))
      style = DateFormat.LONG;
    else if (format.equals(IFormat.MEDIUM))
      style = DateFormat.MEDIUM;
    else if (format.equals(IFormat.SHORT))
      style = DateFormat.SHORT;
    return style;
  }

  /**
   * Used when neither a date nor a time style is set: format appends nothing and returns the
   * buffer as given, and parse returns null.
   */
  private static class NullFormat extends Format
  {
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
      return toAppendTo;
    }

    public Object parseObject(String text, ParsePosition pos)
    {
      return null;
    }
  }

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(FormatUtil.class);
}
