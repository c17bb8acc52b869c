/*
 * The conversion runs inside the constructor, so creating a Migrator updates the report in place
 * and nothing has to be called afterwards. Style items are handled first, as strings parsed to
 * int. Then come every section's bands and each group's header and footer, where element font
 * sizes are Integer property values. Holders nested inside bands are walked recursively by the
 * holder overload.
 */
package com.alvator.report2.raw;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.raw.model.CubeHeader;
import com.alvator.report2.raw.model.CubeMeasure;
import com.alvator.report2.raw.model.Group;
import com.alvator.report2.raw.model.IRawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.Style;
import com.alvator.report2.raw.model.StyleItem;
import com.alvator.report2.raw.model.TextElement;

import java.util.Iterator;

/** **************************************************************************
** Migrates report to current version of RML
** For reports older than version 2, font sizes in styles and in text,
** cube measure and cube header elements are converted from points to twips.
**
***************************************************************************/

public class Migrator {


   /*************************************************************************
   ** Return a new migrator
   *************************************************************************/
   public Migrator( RawReport p_Report, int p_Version) {
      m_Report = p_Report;
      m_Version = p_Version;
      // Only versions below 2 hold point sizes; for version 2 or later the constructor just stores
      // its arguments.
      if ( m_Version < 2) migrateFontSize();
   }

   /*************************************************************************
   ** Convert font sizes from points to twips
   *************************************************************************/

   protected void migrateFontSize() {
      { // migrate styles
         // Style item values are strings, hence the parse below.
         Iterator l_StyleIter = m_Report.getStyleIterator();
         while ( l_StyleIter.hasNext()) {
            Style l_Style = (Style) l_StyleIter.next();
            Iterator l_ItemIter = l_Style.getStyleItemIterator();
            while ( l_ItemIter.hasNext()) {
               StyleItem l_Item = (StyleItem) l_ItemIter.next();
               // Only the text font size item is scaled; every other style item is left as it is.
               if ( "TextElement.FontSize".equals(l_Item.getName())) {
                  try {
                     int l_PointSize = Integer.parseInt(l_Item.getValue());
                     // One point is 20 twips, so a value of 10 becomes 200.
                     int l_TwipsSize = l_PointSize*20;
                     l_Item.setValue( String.valueOf(l_TwipsSize));
                     m_Log.info( "Style FontSize " + l_PointSize + "pts -> " + l_TwipsSize + " twips");
                  } catch ( NumberFormatException ee) {
                     m_Log.warn( "Can't migrate style font size: " + l_Item.getValue());
                  } // {
               } // {
            } // {
         } // while {
      } // {

      { // migrate sections
         Iterator l_SectionIter = m_Report.getSectionIterator();
         while ( l_SectionIter.hasNext()) {
            Section l_Section = (Section) l_SectionIter.next();

            // Each band a section can hold is passed here, including each group's header and
            // footer; the overload skips null bands.
            migrateFontSize( l_Section.getPageHeader());
            migrateFontSize( l_Section.getSectionHeader());

            Iterator l_Iter = l_Section.getGroupIterator();
            while ( l_Iter.hasNext()) {
               Group l_Group = (Group) l_Iter.next();

               migrateFontSize( l_Group.getGroupHeader());
               migrateFontSize( l_Group.getGroupFooter());
            } // while {

            migrateFontSize( l_Section.getDetail());
            migrateFontSize( l_Section.getSectionFooter());
            migrateFontSize( l_Section.getPageFooter());
         } // while {
      } // {
   } // migrateFontSize

   /**
    * Scales the font sizes of text, cube measure and cube header elements in one band and recurses
    * into nested holders; other element kinds are left alone.
    */
   protected void migrateFontSize( IRawElementHolder p_Holder) {
      if ( p_Holder == null) return;

      Iterator l_Iter = p_Holder.getRawElementIterator();
      while ( l_Iter.hasNext()) {
         RawModelElement l_Element = (RawModelElement) l_Iter.next();

         if ( l_Element instanceof TextElement ||
              l_Element instanceof CubeMeasure ||
              l_Element instanceof CubeHeader) {
            int l_PropIdx = l_Element.getPropertyIndex( "TextElement.FontSize");
            // Only a size set locally on the element is scaled, for example 12 becoming 240.
            if ( l_Element.isLocalPropertyValue( l_PropIdx)) {
               Integer l_OldSize = (Integer) l_Element.getPropertyValue( l_PropIdx);
               int l_NewSize = l_OldSize.intValue()*20;
               l_Element.setPropertyValue( l_PropIdx, new Integer( l_NewSize));
               m_Log.info(
                  l_Element.getTagName() + " FontSize " + l_OldSize + "pts -> " + l_NewSize + " twips");
            } // {
         } else if ( l_Element instanceof IRawElementHolder) {
            migrateFontSize( (IRawElementHolder) l_Element);
         } // {
      } // while {
   } // migrateFontSize

   /*************************************************************************
   ** Local Data
   *************************************************************************/

   private RawReport m_Report;
   private int m_Version;

   private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( Migrator.class);

} // class Migrator
