/*
 * Holds a paper tray as one of the names in ALL and converts between it and the MediaTray
 * constants. The static getValue turns a tray's integer value into a name for
 * PrintAttribute.extract, and buildAttributeSet turns the stored name back into a constant. Both
 * conversions fall back to Main.
 */
package com.alvator.report2.print;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

public class PrintMediaTray
           extends
             PrintAttribute {

  public static final String   NAME    = "MediaTray" ;

  public static final String   DEFAULT = "Main"      ;

  public static final String[] ALL     = {
    "Main"     ,
    "Bottom"   ,
    "Envelope" ,
    "LargeCapacity",
    "Manual"   ,
    "Middle"   ,
    "Side"     ,
    "Top"
  };

  /**
   * Parallel to ALL by index; getValueKey depends on the two arrays staying in the same order.
   */
  public static final String[] KEYS    = {
    "Print.Media.Main"     ,
    "Print.Media.Bottom"   ,
    "Print.Media.Envelope" ,
    "Print.Media.LargeCapacity",
    "Print.Media.Manual"   ,
    "Print.Media.Middle"   ,
    "Print.Media.Side"     ,
    "Print.Media.Top"
  };

  /**
   * Compares against each standard constant's integer value; any other value maps to Main.
   */
  public static String getValue               (int pValue             ) {
    if      (pValue == MediaTray.MAIN           .getValue()) {
      return "Main"     ;
    } else if (pValue == MediaTray.MANUAL         .getValue()) {
      return "Manual"   ;
    } else if (pValue == MediaTray.BOTTOM         .getValue()) {
      return "Bottom"   ;
    } else if (pValue == MediaTray.ENVELOPE       .getValue()) {
      return "Envelope" ;
    } else if (pValue == MediaTray.LARGE_CAPACITY .getValue()) {
      return "LargeCapacity";
    } else if (pValue == MediaTray.MIDDLE         .getValue()) {
      return "Middle"   ;
    } else if (pValue == MediaTray.SIDE           .getValue()) {
      return "Side"     ;
    } else if (pValue == MediaTray.TOP            .getValue()) {
      return "Top"      ;
    }

    return "Main";
  }

               public void buildAttributeSet   (PrintRequestAttributeSet pSet  ) {
    // Matching is exact and case sensitive. Null or any unknown name adds MAIN, so every call adds
    // a tray.
    if        ("Main"     .equals(m_Value)) {
      pSet.add(MediaTray.MAIN            )  ;
    } else if ("Manual"   .equals(m_Value)) {
      pSet.add(MediaTray.MANUAL          );
    } else if ("Bottom"   .equals(m_Value)) {
      pSet.add(MediaTray.BOTTOM          );
    } else if ("Envelope" .equals(m_Value)) {
      pSet.add(MediaTray.ENVELOPE        );
    } else if ("LargeCapacity".equals(m_Value)) {
      pSet.add(MediaTray.LARGE_CAPACITY  );
    } else if ("Middle"   .equals(m_Value)) {
      pSet.add(MediaTray.MIDDLE          );
    } else if ("Side"     .equals(m_Value)) {
      pSet.add(MediaTray.SIDE            );
    } else if ("Top"      .equals(m_Value)) {
      pSet.add(MediaTray.TOP             );
    } else {
      pSet.add(MediaTray.MAIN            );
    }
  }

               public String getName           (                       ) {
    return NAME;
  }

               public void   setValue          (String pValue          ) {
    m_Value = pValue;
  }

               public String getValue          (                       ) {
    return m_Value;
  }

               /**
                * Returns the key at the same index as the stored name, so Side gives
                * Print.Media.Side. An unknown name or null gives null.
                */
               public String getValueKey       (                       ) {
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].equals(m_Value)) {
         return KEYS[i];
      }
    }

    return null;
  }

  //--------------------------------------------------------------------------

  private String m_Value = DEFAULT;

  //--------------------------------------------------------------------------
}
