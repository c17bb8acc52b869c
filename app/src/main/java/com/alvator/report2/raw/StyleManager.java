/*
 * Provides IStyleManager over a RawReport, reading and changing the report's own style map.
 * lookupStyle goes through the report's resource provider and may return null, while getStyle asks
 * the report directly and falls back to DefaultStyle.current() for a null or unknown name.
 */
package com.alvator.report2.raw;

import com.alvator.arch.Elixir;
import com.alvator.i18n.Name;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IMasterPropertyList;
import com.alvator.property.IStyle;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Style;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/*******************************************************************************
*** RAW
*** StyleManager
*******************************************************************************/

public class StyleManager implements IStyleManager {

   /**
    * Answers from the master property list that is resolved through Elixir once, when the class
    * initialises, and shared by all instances.
    */
   static public boolean isInherited(Name p_Name) {
      return m_MasterPropertyList.isInherited(p_Name);
   }

   public StyleManager( RawReport p_Report) {
      m_Report = p_Report;
   }

   public IStyle lookupStyle( String p_StyleName) {
      // A null name returns null without touching the report.
      if (p_StyleName == null) return null;
      Style l_Style = m_Report.getResourceProvider().getStyle(p_StyleName);
      if (l_Style == null) return null;
      return l_Style;
   }

   public String[] getStyleNames() {
      int l_Count = 0;
      // One extra slot holds the empty name, which the sort puts first; for example, styles Title
      // and Body give "", Body, Title.
      String[] l_StyleNames = new String[m_Report.getStyleCount() + 1];

      l_StyleNames[l_Count++] = "";

      Style l_Style;
      for ( Iterator l_Iterator = m_Report.getStyleMap().values().iterator(); l_Iterator.hasNext(); ) {
         l_Style = (Style) l_Iterator.next();

         l_StyleNames[l_Count++] = l_Style.getName();
      }

      Arrays.sort( l_StyleNames);

      return l_StyleNames;
   }

   public IStyle getStyle( String p_StyleName) {
      IStyle l_Style = null;

      if ( p_StyleName != null) {
         l_Style = m_Report.getStyle( p_StyleName);
      }

      if ( l_Style == null) {
         l_Style = DefaultStyle.current();
      }

      return l_Style;
   }

   public int getStyleCount() {
      return m_Report.getStyleCount();
   }

   public void addStyle( IStyle p_Style) {
      m_Report.addStyle( (Style) p_Style);
   }

   public Map<String, Style> getStyleMap() {
      return m_Report.getStyleMap();
   }

   /**
    * Only the base-name links of other styles are redirected; the renamed style's own name isn't
    * changed here, and a null old name throws NullPointerException.
    */
   public void renameStyle( String p_OldStyleName, String p_NewStyleName) {
      Style l_Style;

      for ( Iterator l_Iterator = m_Report.getStyleMap().values().iterator(); l_Iterator.hasNext(); ) {
         l_Style = (Style) l_Iterator.next();

         if ( p_OldStyleName.equals( l_Style.getBaseName())) {
            l_Style.setBaseName( p_NewStyleName);
         }
      }
   }

   static private IMasterPropertyList m_MasterPropertyList = Elixir.get(IMasterPropertyList.class);

   private RawReport m_Report;
}
