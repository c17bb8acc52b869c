/*
 * Formatting settings for values under a "swf-format" tag: a pattern, decimal and thousands
 * separators, precision, rounding, a negative-sign switch, and a currency symbol with its
 * alignment. The constructor fills in defaults. copyAttrs, shallowCopy and copyInto each handle
 * the same nine fields on top of AbstractFormat. If a field is added, all three must change
 * together, or it will be lost when writing or copying.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class SWFFormat extends AbstractFormat implements IBean {
	public static boolean isHidden(String propName) {
		return false;
	}

	/**
	 * These values are used for the type and the rounding. NONE is the default for both.
	 */
	public static final String NONE = "none";
	public static final String DATE = "date";
	public static final String NUMBER = "number";
	public static final String CURRENCY = "currency";

	/**
	 * Defaults: precision -1, "." for decimals and "," for thousands with the thousands separator
	 * on, negative sign on, "$" aligned "left". The pattern stays null, so copyAttrs leaves it out
	 * until it is set.
	 */
	public SWFFormat() {
		m_Type = NONE;
		m_Rounding = NONE;
		m_Precision = -1;
		m_DecimalSeparatorTo = ".";
		m_ThousandsSeparatorTo = ",";
		m_UseThousandsSeparator = true;
		m_UseNegativeSign = true;
		m_CurrencySymbol="$";
		m_AlignSymbol="left";
	}
	public String getTagName() {
 		return "swf-format";
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	/**
	 * Strings and Booleans are written only when not null, and the Booleans become "Yes" or "No".
	 * The precision is always written, so the default appears as "-1". The superclass attributes
	 * are added last.
	 */
	public void copyAttrs(Element element) {
		if (m_Pattern != null)element.setAttribute("pattern", m_Pattern);
		if (m_DecimalSeparatorTo != null)element.setAttribute("decimal-separator-to", m_DecimalSeparatorTo);
		element.setAttribute("precision", Integer.toString(m_Precision));
		if (m_Rounding != null)element.setAttribute("rounding", m_Rounding);
		if (m_ThousandsSeparatorTo != null)element.setAttribute("thousands-separator-to", m_ThousandsSeparatorTo);
		if (m_UseThousandsSeparator != null)element.setAttribute("use-thousands-separator", m_UseThousandsSeparator ? "Yes" : "No");
		if (m_UseNegativeSign != null)element.setAttribute("use-negative-sign", m_UseNegativeSign ? "Yes" : "No");
		if (m_AlignSymbol != null)element.setAttribute("align-symbol", m_AlignSymbol);
		if (m_CurrencySymbol != null)element.setAttribute("currency-symbol", m_CurrencySymbol);
		super.copyAttrs(element);
	}

	/**
	 * Starts from AbstractFormat's shallow copy and adds the nine fields of this class. The
	 * Strings and Boolean objects are shared, which is harmless because they cannot be changed.
	 */
	public Object shallowCopy() throws InstantiationException,IllegalAccessException {
		SWFFormat result = (SWFFormat)super.shallowCopy();
		result.m_Pattern = m_Pattern;
		result.m_DecimalSeparatorTo = m_DecimalSeparatorTo;
		result.m_Precision = m_Precision;
		result.m_Rounding = m_Rounding;
		result.m_ThousandsSeparatorTo = m_ThousandsSeparatorTo;
		result.m_UseThousandsSeparator = m_UseThousandsSeparator;
		result.m_UseNegativeSign = m_UseNegativeSign;
		result.m_AlignSymbol = m_AlignSymbol;
		result.m_CurrencySymbol = m_CurrencySymbol;
		return result;
	}

	public String getPattern() {
		return m_Pattern;
	}

	public void setPattern(String value) {
		m_Pattern = value;
	}

  public String getDecimalSeparatorTo() {
    return m_DecimalSeparatorTo;
  }

  public void setDecimalSeparatorTo(String value) {
    m_DecimalSeparatorTo = value;
  }

  public int getPrecision() {
    return m_Precision;
  }

  public void setPrecision(int value) {
    m_Precision = value;
  }

  public String getRounding() {
    return m_Rounding;
  }

  public void setRounding(String value) {
    m_Rounding = value;
  }

  public String getThousandsSeparatorTo() {
    return m_ThousandsSeparatorTo;
  }

  public void setThousandsSeparatorTo(String value) {
    m_ThousandsSeparatorTo = value;
  }

  /**
   * Returns a Boolean that may be null when a caller has set it to null. Unboxing it into a plain
   * boolean would then throw.
   */
  public Boolean isUseThousandsSeparator() {
    return m_UseThousandsSeparator;
  }

  public void setUseThousandsSeparator(Boolean value) {
    m_UseThousandsSeparator = value;
  }

  public Boolean isUseNegativeSign() {
    return m_UseNegativeSign;
  }

  public void setUseNegativeSign(Boolean value) {
    m_UseNegativeSign = value;
  }

  public String getAlignSymbol() {
    return m_AlignSymbol;
  }

  public void setAlignSymbol(String value) {
    m_AlignSymbol = value;
  }

  public String getCurrencySymbol() {
    return m_CurrencySymbol;
  }

  public void setCurrencySymbol(String value) {
    m_CurrencySymbol = value;
  }

	/**
	 * Always builds a plain SWFFormat, so the constructor defaults apply first and are then
	 * replaced by copyInto.
	 */
	public SWFFormat deepCopy() {
		SWFFormat result = new SWFFormat();
		copyInto(result);
		return result;
	}

	/**
	 * Copies the same fields as shallowCopy, but over a new object from deepCopy rather than one
	 * made through the superclass's shallow copy.
	 */
	protected void copyInto(SWFFormat result) {
		super.copyInto(result);
		result.m_Pattern = m_Pattern;
		result.m_DecimalSeparatorTo = m_DecimalSeparatorTo;
		result.m_Precision = m_Precision;
		result.m_Rounding = m_Rounding;
		result.m_ThousandsSeparatorTo = m_ThousandsSeparatorTo;
		result.m_UseThousandsSeparator = m_UseThousandsSeparator;
		result.m_UseNegativeSign = m_UseNegativeSign;
		result.m_AlignSymbol = m_AlignSymbol;
		result.m_CurrencySymbol = m_CurrencySymbol;
	}

	protected String m_Pattern;
	protected String m_DecimalSeparatorTo;
	/**
	 * Keeps the constructor's -1 unless set, and copyAttrs always writes it.
	 */
	protected int m_Precision;
	protected String m_Rounding;
	protected String m_ThousandsSeparatorTo;
	/**
	 * Stored as a Boolean rather than a boolean, so null is possible and means copyAttrs leaves
	 * the attribute out.
	 */
	protected Boolean m_UseThousandsSeparator;
	protected Boolean m_UseNegativeSign;
	protected String m_AlignSymbol;
	protected String m_CurrencySymbol;
}
