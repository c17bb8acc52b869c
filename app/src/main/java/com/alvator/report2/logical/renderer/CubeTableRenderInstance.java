/*
 * Turns a cube-table definition into positioned logical elements for a crosstab. It picks its rows
 * from the current context data or from a named data cache, as the data range directs. From those
 * rows it builds a Cube with hierarchies, row and column dimensions and measures, and flattens it
 * through a CubeDataSource into a table plus row and column groupings. From these it builds three
 * rectangles (row headers, column headers and data cells), sizes them, places them inside the
 * outer rectangle's border and padding, and adds the outer rectangle to the render context. The
 * steps depend on order: m_Cube and m_HierarchyMap must be filled before dimensions are built, and
 * m_ColumnTree must exist before the data cells are sized.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data;
import com.alvator.data2.DataException;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataTable;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.GroupNode;
import com.alvator.data2.IDataSource;
import com.alvator.data2.olap.Cube;
import com.alvator.data2.olap.CubeDataSource;
import com.alvator.data2.olap.CubeGrouping;
import com.alvator.data2.olap.CubeHelper;
import com.alvator.data2.olap.Hierarchy;
import com.alvator.data2.olap.IDimension;
import com.alvator.data2.olap.Level;
import com.alvator.data2.olap.Measure;
import com.alvator.data2.olap.RootTreeNode;
import com.alvator.ensemble.cube.TableStyle;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.data.IDataCache;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.logical.DataHolder;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.CubeColumn;
import com.alvator.report2.raw.model.CubeHierarchy;
import com.alvator.report2.raw.model.CubeLevel;
import com.alvator.report2.raw.model.CubeMeasure;
import com.alvator.report2.raw.model.CubeRow;
import com.alvator.report2.raw.model.CubeTable;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.ContextSubstitution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The constructor does all the rendering; the instance fields only carry state between its helper
 * steps.
 */
public class CubeTableRenderInstance {
  /**
   * An invisible table adds nothing. Any exception is logged and swallowed, so a cube that fails
   * leaves no element in the context and does not abort the surrounding render.
   */
  public CubeTableRenderInstance(LogicalRenderContext theContext, CubeTable cubeTable) {
    m_Context = theContext;

    m_CubeTable = cubeTable;

    try {
      if (m_CubeTable.isVisible()) {
        String dataSourceName = m_CubeTable.getChunk().getSection().getDataSource();

        IDataCacheManager dataCacheManager = m_Context.getDataCacheManager();

        String cacheName = m_CubeTable.getCache();

        IDataSource dataSource = null;

        DataTable dataTable = null;

        String dataRange = m_CubeTable.getDataRange();

        // With no cache named, or with the cache naming the section's own data source, rows come
        // from the context data: "All" uses the whole table, "Group" the current group's rows, and
        // any other range only the current record.
        if (StringUtil.isEmpty(cacheName) || cacheName.equals(dataSourceName)) {
          Data data = m_Context.getData();

          if ("All".equals(dataRange)) {
            dataSource = data.getDataTable();
          } else if ("Group".equals(dataRange)) {
            DataTable table = data.getDataTable();

            GroupNode groupNode = data.getGroup();
            int start = groupNode.getStart();

            // The group's stop index is inclusive, hence the +1; start 10 and stop 14 give a 5-row
            // subtable.
            dataSource = table.subTable(start, groupNode.getStop() - start + 1);
          } else {
            dataSource = data.getDataTable().subTable(data.getRecordIndex(), 1);
          }
        } else {
          // Otherwise the cache name is resolved through the manager; a cache that already exists
          // is reused, and if none is found it is loaded with properties taken from a DataHolder
          // for the resolved name.
          String resolvedName = (String) dataCacheManager.getCacheName(cacheName);

          IDataCache cache = null;

          if (dataCacheManager.hasCache(resolvedName)) {
            cache = dataCacheManager.getCache(resolvedName);
          }

          if (cache == null) {
            DataHolder holder = new DataHolder(resolvedName);

            cache = dataCacheManager.loadCache(resolvedName, holder.getProperties());
          }

          // For a cache, "All" and "Group" both use the whole cache; any other range wraps just
          // the cache's current record in a one-row table, named with the unresolved cache name.
          if ("All".equals(dataRange) || "Group".equals(dataRange)) {
            dataSource = cache;
          } else {
            dataSource = new DataTable(cacheName, cache.getSchema(), new DataRecord[] {cache.getRecord()});
          }
        }

        try {
          if (null != dataSource) {
            Rectangle rectangle = new Rectangle();

            rectangle.setRaw(m_CubeTable);

            CubeTableRenderer.copyAttrs(m_CubeTable, rectangle);

            // m_Cube must be set before the hierarchy, dimension and measure builders run, since
            // each of them creates its levels or measures through it.
            m_Cube = new Cube(dataSource);

            // Hierarchies are registered first, so buildRows and buildColumns can find them by
            // name in m_HierarchyMap.
            buildHierarchies();

            IDimension[] rowRoot = buildRows();
            IDimension[] colRoot = buildColumns();

            Measure[] measures = buildMeasures();

            CubeDataSource cds = new CubeDataSource("Cube", m_Cube, rowRoot, colRoot, measures);

            cds.setCollapseRows(m_CubeTable.isCollapseRows());
            cds.setCollapseColumns(m_CubeTable.isCollapseColumns());

            cds.setKeepRowTotals(m_CubeTable.isKeepRowTotals());
            cds.setKeepColumnTotals(m_CubeTable.isKeepColumnTotals());

            cds.setRowTitle(m_CubeTable.getRow().getTitle());
            cds.setColumnTitle(m_CubeTable.getColumn().getTitle());


            cds.setRowTotalsAfter(m_CubeTable.isShowRowTotalsAfterDetails());
            cds.setColumnTotalsAfter(m_CubeTable.isShowColumnTotalsAfterDetails());

            DefaultPushContext pctx = new DefaultPushContext();

            // The same push context used to build the flat table is then passed to both grouping
            // getters.
            DataTable table = DataTable.build(pctx, cds);

            CubeGrouping row = cds.getRowGrouping(pctx);
            CubeGrouping col = cds.getColumnGrouping(pctx);

            int rowCount = row.getLevelCount();
            int colCount = col.getLevelCount();

            // A single line height is shared by row headers, column headers and data cells, so all
            // three line up on the same 20-unit grid.
            int lineHeight = getLineHeight(m_Context);

            Rectangle rows = buildRows(m_Context, row, lineHeight);
            // The column headers must be built before buildData, which walks m_ColumnTree's leaves
            // to reconcile column widths.
            Rectangle cols = buildColumns(m_Context, col, measures, lineHeight);

            // The row rectangle is sized before buildData because its width sets the absolute left
            // edge passed in for the data cells.
            resize(rows);

            // l and t are the content origin: the outer rectangle's position plus its left/top
            // border and padding.
            int l = rectangle.getLeft() + RenderUtil.getBorderLeft(rectangle) + rectangle.getPaddingLeft();
            int t = rectangle.getTop() + RenderUtil.getBorderTop(rectangle) + rectangle.getPaddingTop();

            Rectangle data = buildData(row, col, m_Context, table, rowCount, colCount, lineHeight, l + rows.getWidth());

            // Data and column rectangles are sized only after buildData, which can change column
            // widths in both.
            resize(data);
            resize(cols);

            // Row headers sit below the column headers. When row labels are shown, their label
            // line sits at the top of the row rectangle, so it is raised one line to share the
            // last column-header line; a 60-high column block with lineHeight 20 puts the rows at
            // t+40.
            CubeTableRenderer.shiftTo(rows, l, t + cols.getHeight() - (hasRowLabels() ? lineHeight : 0));
            CubeTableRenderer.shiftTo(cols, l + rows.getWidth(), t);
            CubeTableRenderer.shiftTo(data, l + rows.getWidth(), t + cols.getHeight());

            // The column tree always exists at this point; the row tree is null when row headers
            // are hidden, hence the check.
            if (m_CubeTable.isMergeHeaderBorders()) {
              m_ColumnTree.mergeBorders();

              if (null != m_RowTree) {
                m_RowTree.mergeBorders();
              }

              if (m_RowTree != null) {
              }
            }

            rectangle.addLogicalElement(rows);
            rectangle.addLogicalElement(cols);
            rectangle.addLogicalElement(data);

            // Grow/shrink runs first on the assembled rectangle; fixWidth then checks its width
            // against the extent of its children.
            RenderUtil.growShrinkRectangle(rectangle);

            fixWidth(theContext, rectangle);

            theContext.addElement(rectangle);
          }
        } catch (DataException dataError) {
          // Data errors raised while building the cube are logged with the cache name; other
          // exceptions fall through to the outer catch.
          m_Log.error("Can't access data cache: " + cacheName + " : " + dataError);
        }
      }
    } catch (Exception e) {
      m_Log.error("Can't render cube: " + e, e);
    }
  }

  /**
   * True only when border style, width and colour all match; style and colour are compared with
   * equals on the parent's values, so these must not be null.
   */
  private boolean bordersMatch(Rectangle parentGroup, Rectangle childGroup) {
    if (parentGroup.getBorderStyle().equals(childGroup.getBorderStyle()) &&
        parentGroup.getBorderWidth() == childGroup.getBorderWidth() &&
        parentGroup.getBorderColor().equals(childGroup.getBorderColor())) {
      return true;
    }

    return false;
  }

  /**
   * Height is set straight from calcBottom, and width as the span from the left edge to calcRight;
   * callers run this before shiftTo moves the rectangle into place.
   */
  private static void resize(Rectangle logicalRectangle) {
    logicalRectangle.setHeight(calcBottom(logicalRectangle));

    logicalRectangle.setWidth(calcRight(logicalRectangle) - logicalRectangle.getLeft());
  }

  /**
   * Starts at top plus top margin, takes the lowest child bottom, adds the bottom margin, then
   * rounds up to a multiple of 20; children reaching 93 with a bottom margin of 5 give 98, which
   * becomes 100.
   */
  private static int calcBottom(Rectangle logicalRectangle) {
    int bottom = logicalRectangle.getTop() + logicalRectangle.getTopMargin();

    Iterator iter = logicalRectangle.getLogicalElementIterator();

    while (iter.hasNext()) {
      LogicalElement element = (LogicalElement) iter.next();

      bottom = Math.max(bottom, element.getTop() + element.getHeight());
    }

    bottom += logicalRectangle.getBottomMargin();

    int maxGridLine = 20;

    if ((bottom % maxGridLine) != 0) {
      bottom += maxGridLine - bottom % maxGridLine;
    }

    return bottom;
  }

  /**
   * Like calcBottom but without grid rounding: left 10, left margin 0, a child at 40 with width
   * 100 and right margin 5 give 145.
   */
  public static int calcRight(Rectangle logicalRectangle) {
    int right = logicalRectangle.getLeft() + logicalRectangle.getLeftMargin();

    Iterator iter = logicalRectangle.getLogicalElementIterator();

    while (iter.hasNext()) {
      LogicalElement element = (LogicalElement) iter.next();

      right = Math.max(right, element.getLeft() + element.getWidth());
    }

    right += logicalRectangle.getRightMargin();

    return right;
  }

  /**
   * Compares the current width with the children's extent, never below zero. A growable table that
   * is too narrow is widened, and a shrinkable one that is too wide is narrowed; grow is tried
   * first.
   */
  private void fixWidth(LogicalRenderContext context, Rectangle alogicalRectangle) {
    boolean wg = m_CubeTable.isWidthGrowable();
    boolean ws = m_CubeTable.isWidthShrinkable();

    if (wg || ws) {
      int width = alogicalRectangle.getWidth();

      int actual = Math.max(0, calcRight(alogicalRectangle) - alogicalRectangle.getLeft());

      if (wg && (width < actual)) {
        alogicalRectangle.setWidth(actual);

        if (m_CubeTable.isGrowHPageCount()) {
          // Pages needed are right / usable width + 1, so right 1500 with a usable width of 700
          // gives 3; the page count is only ever raised here.
          int right = alogicalRectangle.getLeft() + alogicalRectangle.getWidth();

          PageSetup pageSetup = context.getPageSetup();

          int hPages = right / pageSetup.getUsablePageWidth() + 1;

          if (pageSetup.getHorizontalPageCount() < hPages) {
            pageSetup.setHorizontalPageCount(hPages);
          }
        }
      } else if (ws && width > actual) {
        alogicalRectangle.setWidth(actual);
      }
    }
  }

  /**
   * Takes the tallest of the row font and every measure font, each with its top and bottom
   * margins, then rounds it up to a multiple of 20: 14.2 + 2 + 2 = 18.2 becomes 19 and then 20,
   * and 41 becomes 60.
   */
  private int getLineHeight(LogicalRenderContext context) {
    CubeRow row = m_CubeTable.getRow();

    Font rowFont = new Font(row.getFontName(), row.isFontBold(), row.isFontItalic(), row.getFontSize());

    IFontMeasurer rowFontMesaurer = context.getFontMeasurer(rowFont);

    float maxHeight = rowFontMesaurer.getHeight() + row.getTopMargin() + row.getBottomMargin();

    Iterator iter = m_CubeTable.getMeasureIterator();

    while (iter.hasNext()) {
      CubeMeasure mes = (CubeMeasure) iter.next();

      Font font = new Font(mes.getFontName(), mes.isFontBold(), mes.isFontItalic(), mes.getFontSize());

      IFontMeasurer fontMesaurer = context.getFontMeasurer(font);

      maxHeight = Math.max(maxHeight, fontMesaurer.getHeight() + mes.getTopMargin() + mes.getBottomMargin());
    }

    int height = (int) Math.ceil(maxHeight);

    if ((height % 20) == 0) {
      return height;
    } else {
      return height + (20 - height % 20);
    }
  }

  /**
   * Builds each hierarchy's levels in their defined order and registers the hierarchy under its
   * name; a later hierarchy with the same name replaces the earlier one.
   */
  private void buildHierarchies() {
    Iterator iterator = m_CubeTable.getHierarchyIterator();

    while (iterator.hasNext()) {
      CubeHierarchy ch = (CubeHierarchy) iterator.next();

      String hierarchyName = ch.getName();

      Level[] levels = new Level[ch.getLevelCount()];

      for (int i = 0; i < levels.length; i++) {
        CubeLevel cl = ch.getLevel(i);

        levels[i] = m_Cube.createLevel(cl.getName(),
                         cl.getSort(),
                         cl.getGroupOn(),
                         cl.getGroupData(),
                         cl.getDerivedField(),
                         cl.getTotalTitle(),
                         !cl.isHideTotals());
      }

      IDimension hierarchy = m_Cube.createHierarchy(hierarchyName, levels);

      m_HierarchyMap.put(hierarchyName, hierarchy);
    }
  }

  /**
   * Gives the root total title first (empty unless row totals are kept), then one title per level:
   * a hierarchy item adds one title for each of its levels, and a plain item adds one. With one
   * hierarchy of 2 levels and one plain level, the result has 4 entries, one per row label.
   */
  private String[] buildRowLevelTitles() {
    ArrayList<String> names = new ArrayList<>();

    String rootTotalTitle = "";

    if (m_CubeTable.isKeepRowTotals()) {
      rootTotalTitle = substitute(m_Context, m_CubeTable.getRowTotalsTitle());
    }

    names.add(rootTotalTitle);

    CubeRow row = m_CubeTable.getRow();

    if (row != null) {
      int count = row.getItemCount();

      for (int i = 0; i < count; i++) {
        CubeLevel level = row.getItem(i);

        String levelName = level.getName();

        if (m_HierarchyMap.containsKey(levelName)) {
          // The map holds IDimension, so this cast depends on createHierarchy returning a
          // Hierarchy; otherwise the constructor's catch logs the failure.
          Hierarchy hierarchy = (Hierarchy) m_HierarchyMap.get(levelName);

          buildHierachyTitle(hierarchy, names);
        } else {
          names.add(substitute(m_Context, level.getTotalTitle()));
        }
      }
    }

    String[] output = new String[names.size()];

    return names.toArray(output);
  }

  private void buildHierachyTitle(Hierarchy hierarchy, ArrayList<String> names) {
    int count = hierarchy.getLevelCount();

    for (int j = 0; j < count; j++) {
      Level level = hierarchy.getLevel(j);

      names.add(substitute(m_Context, level.getTotalTitle()));
    }
  }

  /**
   * Builds one dimension per row item, in order. Names that match a hierarchy reuse that hierarchy
   * object, and any other item becomes a new single-level dimension. A missing row definition
   * gives an empty array.
   */
  private IDimension[] buildRows() {
    CubeRow row = m_CubeTable.getRow();

    IDimension[] dims;

    if (null != row) {
      dims = new IDimension[row.getItemCount()];

      for (int i = 0; i < dims.length; i++) {
        CubeLevel level = row.getItem(i);

        String levelName = level.getName();

        if (m_HierarchyMap.containsKey(levelName)) {
          dims[i] = m_HierarchyMap.get(levelName);
        } else {
          Level levels[] = new Level[1];

          levels[0] = m_Cube.createLevel(levelName,
                          level.getSort(),
                          level.getGroupOn(),
                          level.getGroupData(),
                          level.getDerivedField(),
                          level.getTotalTitle(),
                          !level.isHideTotals());

          dims[i] = m_Cube.createDimension(levels[0]);
        }
      }
    } else {
      dims = new IDimension[0];
    }

    return dims;
  }

  /**
   * Mirrors buildRowLevelTitles for the column axis, using the column-totals flag and title.
   */
  private String[] buildColLevelTitles() {
    ArrayList<String> names = new ArrayList<>();

    String rootTotalTitle = "";

    if (m_CubeTable.isKeepColumnTotals()) {
      rootTotalTitle = substitute(m_Context, m_CubeTable.getColumnTotalsTitle());
    }

    names.add(rootTotalTitle);

    CubeColumn col = m_CubeTable.getColumn();

    if (col != null) {
      int count = col.getItemCount();

      for (int i = 0; i < count; i++) {
        CubeLevel level = col.getItem(i);

        String levelName = level.getName();

        if (m_HierarchyMap.containsKey(levelName)) {
          Hierarchy hierarchy = (Hierarchy) m_HierarchyMap.get(levelName);

          buildHierachyTitle(hierarchy, names);
        } else {
          names.add(substitute(m_Context, level.getTotalTitle()));
        }
      }
    }

    String[] output = new String[names.size()];

    return names.toArray(output);
  }

  /**
   * Mirrors buildRows for the column axis; items named after a hierarchy share the same object
   * registered in m_HierarchyMap.
   */
  private IDimension[] buildColumns() {
    CubeColumn col = m_CubeTable.getColumn();

    IDimension[] dims;

    if (null != col) {
      dims = new IDimension[col.getItemCount()];

      for (int i = 0; i < dims.length; i++) {
        CubeLevel level = col.getItem(i);

        String levelName = level.getName();

        if (m_HierarchyMap.containsKey(levelName)) {
          dims[i] = m_HierarchyMap.get(levelName);
        } else {
          Level levels[] = new Level[1];

          levels[0] = m_Cube.createLevel(levelName,
                          level.getSort(),
                          level.getGroupOn(),
                          level.getGroupData(),
                          level.getDerivedField(),
                          level.getTotalTitle(),
                          !level.isHideTotals());

          dims[i] = m_Cube.createDimension(levels[0]);
        }
      }
    } else {
      dims = new IDimension[0];
    }

    return dims;
  }

  /**
   * Hands CubeHelper each measure as a name, function and pattern triple by index. getCube returns
   * m_Cube, so this must run after the cube is created.
   */
  private Measure[] buildMeasures() throws DataException {
    return CubeHelper.buildMeasures(new CubeHelper.MeasureInfoSet() {
      public int getCount() {
        return m_CubeTable.getMeasureCount();
      }

      public String[] getFunctionInfo(int i) {
        CubeMeasure measure = m_CubeTable.getMeasure(i);

        return new String[] {
          measure.getName(),
          measure.getFunction(),
          measure.getPattern()
        };
      }

      public Cube getCube() {
        return m_Cube;
      }
    });
  }

  protected boolean hasRowLabels() {
    return m_CubeTable.isShowRowHeaderLabels();
  }

  /**
   * Returns an empty rectangle, and leaves m_RowTree null, when row headers are hidden.
   */
  protected Rectangle buildRows(LogicalRenderContext context, CubeGrouping row, int lineHeight) {
    Rectangle rect = new Rectangle();

    if (m_CubeTable.isShowRowHeaders()) {
      CubeRow theRow = m_CubeTable.getRow();

      rect.setRaw(theRow);

      IFontMeasurer fontMeasurer = context.getFontMeasurer(
          new Font(
            theRow.getFontName(), theRow.isFontBold(), theRow.isFontItalic(), theRow.getFontSize()));

      RootTreeNode totals = row.getRoot();

      String rowTitle = substitute(context, theRow.getTitle());

      boolean afterDetails = m_CubeTable.isShowRowTotalsAfterDetails();

      String rootTotalTitle = "";

      if (m_CubeTable.isKeepRowTotals()) {
        rootTotalTitle = substitute(context, m_CubeTable.getRowTotalsTitle());
      }

      // The titles here begin with the root total title; when labels are shown, slot 0 is
      // overwritten with the row title before the labels are built.
      String[] fields = buildRowLevelTitles();

      m_RowTree = new TextTree(
          theRow,
          rowTitle,
          totals,
          fontMeasurer,
          rootTotalTitle,
          fields,
          afterDetails);


      WidthEqualizer rowEqualizer;

      String wo = theRow.getWidthOverrideType();

      int woVal = theRow.getWidthOverride();

      int[] widths;

      TextTree.TextEx[] labels;

      // Builds one label per level title and measures each one's natural width, which the
      // equalizer then uses alongside the tree's columns.
      if (hasRowLabels()) {
        fields[0] = rowTitle;

        widths = new int[fields.length];

        labels = new TextTree.TextEx[fields.length];

        TableStyle tableStyle = m_RowTree.getTableStyle();

        for (int i = 0; i < widths.length; i++) {
          labels[i] = m_RowTree.createText(fields[i]);

          widths[i] = labels[i].getWidth();

          labels[i].setRaw(m_CubeTable);

          labels[i].applyStyles(theRow, tableStyle, 0);

          rect.addLogicalElement(labels[i]);
        }
      } else {
        widths = new int[0];

        labels = new TextTree.TextEx[0];
      }

      // The width override type picks the equalizer: "Fixed" uses the override value alone,
      // "Maximum" and "Minimum" bound the widths by it, and anything else equalizes on measured
      // widths only.
      if ("Fixed".equals(wo)) {
        rowEqualizer = new FixedRowWidthEqualizer(m_RowTree, woVal);
      } else if ("Maximum".equals(wo)) {
        rowEqualizer = new MinMaxRowWidthEqualizer(m_RowTree, widths, MinMaxRowWidthEqualizer.Type.MAX, woVal);
      } else if ("Minimum".equals(wo)) {
        rowEqualizer = new MinMaxRowWidthEqualizer(m_RowTree, widths, MinMaxRowWidthEqualizer.Type.MIN, woVal);
      } else {
        rowEqualizer = new RowWidthEqualizer(m_RowTree, widths);
      }

      // With labels shown, the tree is laid out one line lower, leaving the top line free for the
      // labels.
      int hackTop = hasRowLabels() ? lineHeight : 0;

      m_RowTree.layoutVertical(0, hackTop, lineHeight);

      if (hasRowLabels()) {
        // Labels take the equalized widths and are placed side by side from 0, each one line tall;
        // widths 80 and 60 give lefts 0 and 80.
        int[] equalized = rowEqualizer.getWidths();

        // This length check runs only when assertions are enabled.
        assert(equalized.length == labels.length);

        int left = 0;

        for (int i = 0; i < equalized.length; i++) {
          labels[i].setLeft(left);
          labels[i].setTop(0);

          labels[i].setWidth(equalized[i]);
          labels[i].setHeight(lineHeight);

          labels[i].constrainText();

          left += equalized[i];
        }
      }

      // Tree texts are added after the labels and tagged with the cube table as their raw element.
      Iterator iter = m_RowTree.getTextIterator();

      while (iter.hasNext()) {
        TextTree.TextEx tex = (TextTree.TextEx) iter.next();

        tex.setRaw(m_CubeTable);

        rect.addLogicalElement(tex);
      }
    }

    return rect;
  }

  /**
   * Unlike row headers, column headers are always built; showHeaders decides whether header text
   * is shown. Measures are passed so the tree can lay out its measure columns, and m_ColumnTree
   * set here is later read by buildData and border merging.
   */
  protected Rectangle buildColumns(LogicalRenderContext context, CubeGrouping col, Measure[] measures, int lineHeight) {
    Rectangle rect = new Rectangle();

    CubeColumn theRow = m_CubeTable.getColumn();

    rect.setRaw(theRow);

    IFontMeasurer fontMeasurer = context.getFontMeasurer(
        new Font(
          theRow.getFontName(), theRow.isFontBold(), theRow.isFontItalic(), theRow.getFontSize()));

    RootTreeNode totals = col.getRoot();

    String rowTitle = substitute(context, theRow.getTitle());

    boolean afterDetails = m_CubeTable.isShowColumnTotalsAfterDetails();

    String[] fields = buildColLevelTitles();

    m_ColumnTree = new TextTree(
        theRow,
        rowTitle,
        totals,
        fontMeasurer,
        fields,
        afterDetails,
        measures);

    m_ColumnTree.showHeaders(m_CubeTable.isShowColumnHeaders());

    m_ColumnTree.layoutHorizontal(lineHeight);

    Iterator iter = m_ColumnTree.getTextIterator();

    while (iter.hasNext()) {
      TextTree.TextEx tex = (TextTree.TextEx) iter.next();

      tex.setRaw(m_CubeTable);


      rect.addLogicalElement(tex);
    }

    return rect;
  }

  /**
   * TextTable lays out the cell texts. Each column's width is then reconciled with its column-tree
   * leaf, the columns are fitted to the page when output is paged, and every cell label is
   * collected into one rectangle.
   */
  protected Rectangle buildData(CubeGrouping row,
                                CubeGrouping col,
                                LogicalRenderContext context,
                                DataTable dataTable,
                                int rowCount,
                                int colCount,
                                int lineHeight,
                                int left) {

    Rectangle rect = new Rectangle();

    rect.setRaw(m_CubeTable);

    int measureCount = m_CubeTable.getMeasureCount();

    CubeMeasure[] measureArray = new CubeMeasure[measureCount];

    IFontMeasurer[] measurers = new IFontMeasurer[measureCount];

    for (int i = 0; i < measureArray.length; i++) {
      measureArray[i] = m_CubeTable.getMeasure(i);

      measurers[i] = context.getFontMeasurer(
          new Font(measureArray[i].getFontName(),
                   measureArray[i].isFontBold(),
                   measureArray[i].isFontItalic(),
                   measureArray[i].getFontSize()));
    }

    boolean rowsAfter = m_CubeTable.isShowRowTotalsAfterDetails();

    boolean colsAfter = m_CubeTable.isShowColumnTotalsAfterDetails();
    TextTable map = new TextTable(row,
                                  col,
                                  rowsAfter,
                                  colsAfter,
                                  dataTable,
                                  measurers,
                                  measureArray,
                                  rowCount,
                                  colCount,
                                  lineHeight);

    int index = 0;

    // Leaves and data columns are walked in step by index, stopping at whichever runs out first.
    Iterator c = m_ColumnTree.getLeafIterator();

    while (c.hasNext() && index < map.getColumnCount()) {
      LogicalElement logicalElement = (LogicalElement) c.next();

      int treeWidth = logicalElement.getWidth();

      int dataWidth = map.getColumnWidth(index);

      int actual = Math.max(treeWidth, dataWidth);

      // Remap these to the measures
      int measureIndex = index % measureCount;

      CubeMeasure measure = m_CubeTable.getMeasure(measureIndex);

      String wo = measure.getWidthOverrideType();

      // Starts from the wider of header and data, then applies the measure's override: "Fixed"
      // replaces it, "Maximum" caps it and "Minimum" raises it.
      if ("Fixed".equals(wo)) {
        actual = measure.getWidthOverride();
      } else if ("Maximum".equals(wo)) {
        actual = Math.min(actual, measure.getWidthOverride());
      } else if ("Minimum".equals(wo)) {
        actual = Math.max(actual, measure.getWidthOverride());
      }

      // Only the side whose width differs from the final value is updated.
      if (actual != dataWidth) {
        map.setColumnWidth(index, actual);
      }

      if (actual != treeWidth) {
        m_ColumnTree.setColumnWidth(index, actual, lineHeight);
      }

      index ++;
    }

    // When paged, the first page has only pageWidth - left free, since row headers take the rest.
    // The resulting column lefts and widths are copied back so the headers follow the data
    // columns.
    if (isPaged(m_Context)) {
      int pageWidth = context.getPageSetup().getUsablePageWidth();

      map.adjustColumns(pageWidth - left, pageWidth);

      int columnCount = map.getColumnCount();

      int[] columnLefts = new int[columnCount];
      int[] columnWidths = new int[columnCount];

      for (int i = 0; i < columnCount; i++) {
        columnLefts[i] = map.getColumnLeft(i);
        columnWidths[i] = map.getColumnWidth(i);
      }

      m_ColumnTree.adjustColumns(columnLefts, columnWidths);
    }

    Iterator iter = map.getLabelIterator();

    while (iter.hasNext()) {
      Label label = (Label) iter.next();

      LogicalElement e = label.getLogicalElement(m_CubeTable);

      rect.addLogicalElement(e);
    }

    return rect;
  }

  /**
   * Formats in the forced set are never paged. With no render details, output is paged. Otherwise
   * the "Paged" parameter decides, defaulting to "No" for the non-paged set and "Yes" otherwise;
   * only an exact "Yes" means paged.
   */
  public static boolean isPaged(LogicalRenderContext context) {
    // Some MIME types are never rendered paged
    MimeType mimeType = context.getMimeType();

    if (m_ForcedNonPagedMIMETypes.contains(mimeType)) {
      return false;
    }

    RenderDetails rd = context.getRenderDetails();

    if (null == rd) {
      return true;
    }

    String def = "Yes";

    if (m_NonPagedMIMETypes.contains(mimeType)) {
      def = "No";
    }

    String val = rd.getParameterValue("Paged", def);

    return "Yes".equals(val);
  }

  /**
   * Empty values return "" without calling ContextSubstitution, so callers always get a string
   * back.
   */
  private static String substitute(LogicalRenderContext context, String value) {
    if (StringUtil.isEmpty(value)) {
      return "";
    }

    return ContextSubstitution.substitute(context, value);
  }

  private LogicalRenderContext m_Context;

  private CubeTable m_CubeTable;

  private Cube m_Cube;

  /**
   * Hierarchy name mapped to its dimension; buildHierarchies fills it, and the dimension and title
   * builders read it.
   */
  private Map<String, IDimension> m_HierarchyMap = new HashMap<>();

  /**
   * Set by buildColumns and buildRows; m_RowTree stays null when row headers are hidden.
   */
  private TextTree m_ColumnTree;
  private TextTree m_RowTree;

  private static Set<MimeType> m_ForcedNonPagedMIMETypes = new HashSet<>();
  private static Set<MimeType> m_NonPagedMIMETypes;

  private static final ElxLoggerJ m_Log;

  static {
    // Formats in this set are never paged, whatever the render details say.
    m_ForcedNonPagedMIMETypes.add(MimeTypes.CSV());
    m_ForcedNonPagedMIMETypes.add(MimeTypes.HTML());
    m_ForcedNonPagedMIMETypes.add(MimeTypes.HTML_ZIP());
    m_ForcedNonPagedMIMETypes.add(MimeTypes.XHTML());
    m_ForcedNonPagedMIMETypes.add(MimeTypes.XHTML_ZIP());

    //filter out excel formats
    m_ForcedNonPagedMIMETypes.add(MimeTypes.EXCEL());
    m_ForcedNonPagedMIMETypes.add(MimeTypes.XLSX());

    m_NonPagedMIMETypes = new HashSet<>();

    // Formats in this set default to non-paged, but the "Paged" parameter can still turn paging
    // on.
    m_NonPagedMIMETypes.add(MimeTypes.LPT());
    m_NonPagedMIMETypes.add(MimeTypes.RML_LOGICAL());
    m_NonPagedMIMETypes.add(MimeTypes.RML_TREE());
    m_NonPagedMIMETypes.add(MimeTypes.TEXT());
    m_NonPagedMIMETypes.add(MimeTypes.XML());

    // Shares the logger used by CubeTableRenderer.
    m_Log = CubeTableRenderer._Log;
  }
}
