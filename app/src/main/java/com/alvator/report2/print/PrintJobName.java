/*
 * Holds an optional job name and adds it to a print request as a JobName in the default locale.
 */
package com.alvator.report2.print;

import java.util.Locale;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;

public class PrintJobName
           extends
             PrintAttribute {

  public static final String NAME = "JobName";

  public                        PrintJobName() {
    super();
  }

  public                        PrintJobName(String pValue) {
    super();

    m_Value = pValue;
  }

               public void     buildAttributeSet(PrintRequestAttributeSet pSet) {
    // With no name set, nothing is added; an empty string is still added.
    if (m_Value != null)
      pSet.add(new JobName(m_Value, Locale.getDefault()));
  }

               public String   getName          (                             ) {
    return NAME;
  }

               public void     setValue         (String pValue                ) {
    m_Value = pValue;
  }

               public String   getValue         (                             ) {
    return m_Value;
  }

               public String   getValueKey      (                             ) {
    return null;
  }

  //--------------------------------------------------------------------------

  private String m_Value;

  //--------------------------------------------------------------------------
}
