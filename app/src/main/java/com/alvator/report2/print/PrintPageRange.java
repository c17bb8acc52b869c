/*
 * Holds a page range as text and, when the text is not empty, parses it into a PageRanges
 * attribute for a print request.
 */
package com.alvator.report2.print;

import com.alvator.arch.ElixirExt;
import com.alvator.arch.StringUtil;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

public class PrintPageRange
           extends
             PrintAttribute {

  public static final String NAME = "PageRange";

               public void buildAttributeSet(PrintRequestAttributeSet pSet) {
    // The field starts as an empty string, so a new instance adds nothing. PageRanges parses text
    // such as 1-3,5. Any failure, including a syntax error, is passed to ElixirExt.error, and no
    // range is added.
    if (StringUtil.notEmpty(m_PageRange)) {
      try {
        pSet.add(new PageRanges(m_PageRange));
      } catch (Throwable t) {
        ElixirExt.error(
          "PrintPageRange.error-set-pagerange " + m_PageRange, t);
      }
    }
  }

  public                        PrintPageRange() {
    super();
  }

  public                        PrintPageRange(String pPageRange) {
    super();

    m_PageRange = pPageRange;
  }

               public String   getName         (                            ) {
    return NAME;
  }

               public void     setValue        (String   pPageRange         ) {
    m_PageRange = pPageRange;
  }

               public String   getValue        (                            ) {
    return m_PageRange;
  }

               public String   getValueKey     (                            ) {
    return null;
  }

  //--------------------------------------------------------------------------

  private String m_PageRange = "";

  //--------------------------------------------------------------------------
}
