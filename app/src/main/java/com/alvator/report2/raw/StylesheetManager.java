/*
 * Provides IStyleManager over a Stylesheet by passing each call straight to it.
 */
package com.alvator.report2.raw;

import com.alvator.property.IStyle;
import com.alvator.report2.raw.model.Style;
import com.alvator.report2.raw.model.Stylesheet;

import java.util.Map;
import java.util.Set;

/*******************************************************************************
*** RAW
*** Style manager for stylesheet (version of StyleManager for Stylesheet)
*******************************************************************************/

public class StylesheetManager implements IStyleManager {

   public StylesheetManager( Stylesheet p_Stylesheet) {
      m_Stylesheet = p_Stylesheet;
   }

   public IStyle lookupStyle( String p_StyleName) {
      // Unlike StyleManager, a null name is handed to the resource provider instead of being
      // answered with null here.
      return m_Stylesheet.getResourceProvider().getStyle(p_StyleName);
   }

   public String[] getStyleNames() {
      // Names come in the key set's order, unsorted and without the empty entry that StyleManager
      // adds.
      Set l_Names = m_Stylesheet.getStyleMap().keySet();
      String[] l_NameArray = new String[l_Names.size()];

      // Passing a presized array lets toArray fill that array and return it.
      return (String[]) l_Names.toArray(l_NameArray);
   }

   public IStyle getStyle( String p_StyleName) {
      // No default style is substituted; the result is whatever the stylesheet returns.
      return m_Stylesheet.getStyle( p_StyleName);
   }

   public int getStyleCount() {
      return m_Stylesheet.getStyleCount();
   }

   public Map<String, Style> getStyleMap() {
      return m_Stylesheet.getStyleMap();
   }

   public void addStyle( IStyle p_Style) {
      m_Stylesheet.addStyle( (Style) p_Style);
   }

   private Stylesheet m_Stylesheet;
}
