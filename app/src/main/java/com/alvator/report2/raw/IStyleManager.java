/*
 * A common contract over a set of named styles, so callers can list, look up, count and add styles
 * without knowing whether a report or a stylesheet holds them.
 */
package com.alvator.report2.raw;

import com.alvator.property.IStyle;
import com.alvator.report2.raw.model.Style;

import java.util.Map;

/*******************************************************************************
*** COM.ALVATOR.REPORT2.RAW
*** IStyleManager
*******************************************************************************/

public interface IStyleManager {

   public IStyle lookupStyle( String p_Name);

   public String[] getStyleNames();
   public IStyle getStyle( String p_Name);
   public int getStyleCount();

   public Map<String, Style> getStyleMap();
   public void addStyle( IStyle p_Style);
}
