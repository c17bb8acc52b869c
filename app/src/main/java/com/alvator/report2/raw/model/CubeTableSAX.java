/*
 * Reads a cube-table element into one CubeTable, created at construction and shared with the
 * raw-element parser above through setRawElement. The table's own start tag triggers
 * initAttributes once. A start of cube-column, cube-row, cube-hierarchy or cube-measure stores a
 * fresh child handler in m_Delegate, and the matching end tag takes that handler's object and
 * attaches it to the table. Any other start or end is passed to the parent class.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CubeTableSAX extends RawElementSAX
{
   /**
    * Table being filled; the parent holds the same object through setRawElement, so both classes'
    * setters write into one model.
    */
   protected CubeTable m_CubeTable;

   private String m_Tag;

   public CubeTableSAX()
   {
      this("cube-table");
   }

   public CubeTableSAX(String tag)
   {
      m_Tag = tag;
      setCubeTable(new CubeTable());
   }

   public String
   getTag()
   {
      return m_Tag;
   }

   /**
    * The parent's attribute code targets this table only after this call; the constructor makes it
    * before any parsing.
    */
   protected void
   setCubeTable(CubeTable cubetable)
   {
      m_CubeTable = cubetable;
      setRawElement(cubetable);
   }

   public Object getObject()
   {
      return m_CubeTable;
   }

   protected void
   doStart(String qName, Attributes attrs)
   {
      // Attributes are read only on the table's own tag while m_AttributesInitialized is false.
      // Each child tag below gets a new handler per occurrence, which replaces any earlier one in
      // m_Delegate.
      if (!(m_AttributesInitialized || !qName.equals(m_Tag)))
         initAttributes(attrs);
      else if (qName.equals("cube-column"))
         m_Delegate = new CubeColumnSAX("cube-column");
      else if (qName.equals("cube-row"))
         m_Delegate = new CubeRowSAX("cube-row");
      else if (qName.equals("cube-hierarchy"))
         m_Delegate = new CubeHierarchySAX("cube-hierarchy");
      else if (qName.equals("cube-measure"))
         m_Delegate = new CubeMeasureSAX("cube-measure");
      else
         super.doStart(qName, attrs);
   }

   protected void
   initAttributes(Attributes attrs)
   {
      // Boolean attributes are set only when present. The exact string "Yes" gives TRUE and any
      // other value, such as "No" or "yes", gives FALSE, so an absent attribute leaves the table's
      // value untouched.
      String collapseRows = attrs.getValue("collapse-rows");
      if (collapseRows != null)
         m_CubeTable.setCollapseRows("Yes".equals(collapseRows) ? Boolean.TRUE : Boolean.FALSE);
      String collapseColumns = attrs.getValue("collapse-columns");
      if (collapseColumns != null)
         m_CubeTable.setCollapseColumns("Yes".equals(collapseColumns) ? Boolean.TRUE : Boolean.FALSE);
      String keepRowTotals = attrs.getValue("keep-row-totals");
      if (keepRowTotals != null)
         m_CubeTable.setKeepRowTotals("Yes".equals(keepRowTotals) ? Boolean.TRUE : Boolean.FALSE);
      String showRowHeaderLabels = attrs.getValue("show-row-header-labels");
      if (showRowHeaderLabels != null)
         m_CubeTable.setShowRowHeaderLabels("Yes".equals(showRowHeaderLabels) ? Boolean.TRUE : Boolean.FALSE);
      String keepColumnTotals = attrs.getValue("keep-column-totals");
      if (keepColumnTotals != null)
         m_CubeTable.setKeepColumnTotals("Yes".equals(keepColumnTotals) ? Boolean.TRUE : Boolean.FALSE);
      String columnTotalsTitle = attrs.getValue("column-totals-title");
      // Text attributes are set unconditionally, so a missing column-totals-title stores null.
      m_CubeTable.setColumnTotalsTitle(columnTotalsTitle);
      String rowTotalsTitle = attrs.getValue("row-totals-title");
      m_CubeTable.setRowTotalsTitle(rowTotalsTitle);
      String showColumnHeaders = attrs.getValue("show-column-headers");
      if (showColumnHeaders != null)
         m_CubeTable.setShowColumnHeaders("Yes".equals(showColumnHeaders) ? Boolean.TRUE : Boolean.FALSE);
      String showRowHeaders = attrs.getValue("show-row-headers");
      if (showRowHeaders != null)
         m_CubeTable.setShowRowHeaders("Yes".equals(showRowHeaders) ? Boolean.TRUE : Boolean.FALSE);
      String showColumnTotalsAfterDetails = attrs.getValue("show-column-totals-after-details");
      if (showColumnTotalsAfterDetails != null)
         m_CubeTable.setShowColumnTotalsAfterDetails("Yes".equals(showColumnTotalsAfterDetails) ? Boolean.TRUE : Boolean.FALSE);
      String showRowTotalsAfterDetails = attrs.getValue("show-row-totals-after-details");
      if (showRowTotalsAfterDetails != null)
         m_CubeTable.setShowRowTotalsAfterDetails("Yes".equals(showRowTotalsAfterDetails) ? Boolean.TRUE : Boolean.FALSE);
      String keepTogether = attrs.getValue("keep-together");
      if (keepTogether != null)
         m_CubeTable.setKeepTogether("Yes".equals(keepTogether) ? Boolean.TRUE : Boolean.FALSE);
      String cache = attrs.getValue("cache");
      // cache and datarange are copied as raw text without checks.
      m_CubeTable.setCache(cache);
      String datarange = attrs.getValue("datarange");
      m_CubeTable.setDataRange(datarange);
      String canGrowWidth = attrs.getValue("can-grow-width");
      if (canGrowWidth != null)
         m_CubeTable.setWidthGrowable("Yes".equals(canGrowWidth) ? Boolean.TRUE : Boolean.FALSE);
      String canShrinkWidth = attrs.getValue("can-shrink-width");
      if (canShrinkWidth != null)
         m_CubeTable.setWidthShrinkable("Yes".equals(canShrinkWidth) ? Boolean.TRUE : Boolean.FALSE);
      String canGrowHpageCount = attrs.getValue("can-grow-hpage-count");
      if (canGrowHpageCount != null)
         m_CubeTable.setGrowHPageCount("Yes".equals(canGrowHpageCount) ? Boolean.TRUE : Boolean.FALSE);
      String mergeHeaderBorders = attrs.getValue("merge-header-borders");
      if (mergeHeaderBorders != null)
         m_CubeTable.setMergeHeaderBorders("Yes".equals(mergeHeaderBorders) ? Boolean.TRUE : Boolean.FALSE);
      String fontName = attrs.getValue("font-name");
      m_CubeTable.setFontName(fontName);
      String fontSize = attrs.getValue("font-size");
      // A non-numeric font-size makes Integer.valueOf throw NumberFormatException.
      if (fontSize != null)
         m_CubeTable.setFontSize(Integer.valueOf(fontSize));
      String fontBold = attrs.getValue("font-bold");
      if (fontBold != null)
         m_CubeTable.setFontBold("Yes".equals(fontBold) ? Boolean.TRUE : Boolean.FALSE);
      String fontItalic = attrs.getValue("font-italic");
      if (fontItalic != null)
         m_CubeTable.setFontItalic("Yes".equals(fontItalic) ? Boolean.TRUE : Boolean.FALSE);
      String fontColor = attrs.getValue("font-color");
      m_CubeTable.setFontColor(fontColor);
      String fontUnderline = attrs.getValue("font-underline");
      if (fontUnderline != null)
         m_CubeTable.setFontUnderline("Yes".equals(fontUnderline) ? Boolean.TRUE : Boolean.FALSE);
      String fontStrikethrough = attrs.getValue("font-strikethrough");
      if (fontStrikethrough != null)
         m_CubeTable.setFontStrikethrough("Yes".equals(fontStrikethrough) ? Boolean.TRUE : Boolean.FALSE);

      super.initAttributes(attrs);
   }

   protected void
   doEnd(String qName)
   {
      // Each child end reads the handler created by the matching start. Column and row go through
      // single-value setters, so a second cube-column calls setColumn again. Hierarchies and
      // measures are passed one by one to add methods, in document order.
      if (qName.equals("cube-column"))
         m_CubeTable.setColumn((CubeColumn)m_Delegate.getObject());
      else if (qName.equals("cube-row"))
         m_CubeTable.setRow((CubeRow)m_Delegate.getObject());
      else if (qName.equals("cube-hierarchy"))
      {
         CubeHierarchy value = (CubeHierarchy)m_Delegate.getObject();
         m_CubeTable.addHierarchy(value);
      }
      else if (qName.equals("cube-measure"))
      {
         CubeMeasure value = (CubeMeasure)m_Delegate.getObject();
         m_CubeTable.addMeasure(value);
      }
      else
         super.doEnd(qName);
   }
}
