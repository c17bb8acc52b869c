/*
 * Holds a pages-per-sheet count, defaulting to 1, which is parsed from a string and added to a
 * print request as a NumberUp attribute.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.NumberUp;

public class PrintNumberUp
           extends
             PrintAttribute {

  public static final String NAME = "NumberUp";

  public                        PrintNumberUp() {
    super();
  }

  public                        PrintNumberUp(int pNo) {
    super();

    m_No = pNo;
  }

               public void     buildAttributeSet(PrintRequestAttributeSet pSet) {
    // NumberUp throws IllegalArgumentException for counts below 1, and parsing does not rule those
    // out.
    pSet.add(new NumberUp(m_No));
  }

               public String   getName          (                             ) {
    return NAME;
  }

               /**
                * A value that is not an integer, including null or blank, leaves the previous
                * count unchanged.
                */
               public void     setValue         (String pValue                ) {
    try {
      m_No = Integer.parseInt(pValue);
    } catch (NumberFormatException e) {
    }
  }

               public String   getValue         (                             ) {
    return String.valueOf(m_No);
  }

               public String   getValueKey      (                             ) {
    return null;
  }

  //--------------------------------------------------------------------------

  private int m_No = 1;

  //--------------------------------------------------------------------------
}
