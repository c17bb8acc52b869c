/*
 * Describes a display format as mutable properties that FormatUtil reads. getType selects among
 * the type constants, and the date and time format strings take the style constants. A non-empty
 * custom pattern overrides the digit and grouping settings.
 */
package com.alvator.util.format;

import java.text.Format;

public interface IFormat
{
  /**
   * Type values that FormatUtil matches with equals; NONE, or a null type, means no formatting.
   */
  String NONE        = "None";
  String CURRENCY    = "Currency";
  String NUMBER      = "Number";
  String PERCENT     = "Percent";
  String PERCENT100  = "Percent100";
  String DATE_TIME   = "Date/Time";

  /**
   * Style names for getDateFormat and getTimeFormat; FormatUtil maps unrecognized strings to
   * SHORT.
   */
  String FULL        = "Full";
  String LONG        = "Long";
  String MEDIUM      = "Medium";
  String SHORT       = "Short";

  String getType();
  void setType(String type);

  int getMinIntegerDigits();
  void setMinIntegerDigits(int digits);

  int getMaxIntegerDigits();
  void setMaxIntegerDigits(int digits);

  int getMinFractionDigits();
  void setMinFractionDigits(int digits);

  int getMaxFractionDigits();
  void setMaxFractionDigits(int digits);

  boolean isGroupingUsed();
  void setGroupingUsed(boolean groupingUsed);

  int getGroupingSize();
  void setGroupingSize(int groupingSize);

  boolean isDecimalSeparatorAlwaysShown();
  void setDecimalSeparatorAlwaysShown(boolean decimalSeparatorAlwaysShown);

  String getCustomPattern();
  void setCustomPattern(String customPattern);

  String getDateFormat();
  void setDateFormat(String dateFormat);

  String getTimeFormat();
  void setTimeFormat(String timeFormat);

  Format getFormatter();
  void setFormatter(Format format);

  IFormat deepCopy();
}
