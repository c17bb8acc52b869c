/*
 * Holds a copy count, defaulting to 1, which is parsed from a string and added to a print request
 * as a Copies attribute.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

public class PrintCopies
           extends
             PrintAttribute {

  public static final String NAME = "Copies";

  public                        PrintCopies() {
    super();
  }

  public                        PrintCopies(int pCopies) {
    super();

    m_Copies = pCopies;
  }

               public void     buildAttributeSet(PrintRequestAttributeSet pSet) {
    // Copies throws IllegalArgumentException for counts below 1, and parsing does not rule those
    // out.
    pSet.add(new Copies(m_Copies));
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
      m_Copies = Integer.parseInt(pValue);
    } catch (NumberFormatException e) {
    }
  }

               public String   getValue         (                             ) {
    return String.valueOf(m_Copies);
  }

               public String   getValueKey      (                             ) {
    return null;
  }

  //--------------------------------------------------------------------------

  private int m_Copies = 1;

  //--------------------------------------------------------------------------
}
