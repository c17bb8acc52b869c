/*
 * Walks a report tree top down and calls cacheProperties on every node it reaches: the report,
 * each section, each group, every band holder and each element inside them, descending into
 * elements that are themselves holders. The four build overloads call one another, so one call on
 * a RawReport covers the whole tree, and each node is cached before its children.
 */
package com.alvator.report2.raw;

import com.alvator.report2.raw.model.Group;
import com.alvator.report2.raw.model.IRawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Section;

import java.util.Iterator;

/*******************************************************************************
*** RAW
*** Cache builder
***
******************************************************************************* */

public class CacheBuilder {

   /**
    * The report is cached first, then its sections in section list order.
    */
   static public void build( RawReport p_Report) {
      p_Report.cacheProperties();

      Section l_Section;
      for ( Iterator l_Iterator = p_Report.getSectionList().iterator(); l_Iterator.hasNext(); ) {
         l_Section = (Section) l_Iterator.next();

         build( l_Section);
      }
   }

   static public void build( Section p_Section) {
      p_Section.cacheProperties();
      build( p_Section.getSectionHeader());
      build( p_Section.getPageHeader());

      Group l_Group;
      for ( Iterator l_Iterator = p_Section.getGroupList().iterator(); l_Iterator.hasNext(); ) {
         l_Group = (Group) l_Iterator.next();

         build( l_Group);
      }

      build( p_Section.getDetail());
      build( p_Section.getPageFooter());
      build( p_Section.getSectionFooter());
   }

   static public void build( Group p_Group) {
      p_Group.cacheProperties();
      build( p_Group.getGroupHeader());
      build( p_Group.getGroupFooter());
   }

   static public void build( IRawElementHolder p_Holder) {
      // Bands that a section or group lacks arrive here as null and are skipped.
      if ( p_Holder == null) return;
      p_Holder.cacheProperties();

      RawModelElement l_Element;
      for ( Iterator l_Iterator = p_Holder.getRawElementList().iterator(); l_Iterator.hasNext(); ) {
         l_Element = (RawModelElement) l_Iterator.next();

         // Nested holders go through this overload again, which also caches them; plain elements
         // are cached directly.
         if ( l_Element instanceof IRawElementHolder) build( (IRawElementHolder) l_Element);
         else l_Element.cacheProperties();
      }
   }
}
