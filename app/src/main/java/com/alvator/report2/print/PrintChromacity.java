/*
 * Holds a colour or monochrome choice as a string, defaulting to Monochrome, and adds the matching
 * Chromaticity constant to a print request.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;

public class PrintChromacity
           extends
             PrintAttribute {

  public static final String   NAME       = "Chromacity";
  public static final String   COLOR      = "Color";
  public static final String   MONOCHROME = "Monochrome";

  public static final String[] ALL        = { COLOR, MONOCHROME };

  /**
   * Kept in the same order as ALL, because getValueKey pairs the two arrays by index.
   */
  public static final String[] KEYS       = {
    "Print."              + COLOR, "Print."              + MONOCHROME
  };

  public                        PrintChromacity() {
    super();
  }

  public                        PrintChromacity(String pValue) {
    super();

    m_Value = pValue;
  }

               public void buildAttributeSet(PrintRequestAttributeSet pSet){
    // Only the exact string Color selects colour. Any other value, including null or a different
    // case, adds MONOCHROME.
    if (COLOR      .equals(m_Value)) {
      pSet.add(Chromaticity.COLOR);
    } else {
      pSet.add(Chromaticity.MONOCHROME);
    }
  }

               public String getName        (                            ) {
    return NAME;
  }

               public void   setValue       (String pValue               ) {
    m_Value = pValue;
  }

               public String getValue       (                            ) {
    return m_Value;
  }

               /**
                * Returns the key at the matching index of ALL, so Monochrome gives
                * Print.Monochrome. A value not in ALL gives null.
                */
               public String getValueKey    (                            ) {
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].equals(m_Value)) {
         return KEYS[i];
      }
    }

    return null;
  }

  //--------------------------------------------------------------------------

  private String m_Value = MONOCHROME;

  //--------------------------------------------------------------------------
}
