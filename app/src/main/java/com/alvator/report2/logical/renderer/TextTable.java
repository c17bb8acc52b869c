/*
 * Builds a pivot table of text labels from a data table whose value columns follow a number of
 * skipped leading columns. The constructor visits every record and value column, styles each label
 * from the measure that owns the column (column index modulo measure count), and applies the first
 * matching cell render rule. Those rules are tested by filters that share one script scope. Labels
 * are stacked in per-column holders that track the widest label, and the columns are then placed
 * left to right. adjustColumns and setColumnWidth later move the columns, and getLabelIterator
 * hands out every label.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.datasource.filter.Filter;
import com.alvator.data2.datasource.filter.FilteredDefinition;
import com.alvator.data2.datasource.filter.JavaScriptFilter;
import com.alvator.data2.olap.CubeGrouping;
import com.alvator.data2.olap.TreeNode;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.js.BasicScope;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.CellRender;
import com.alvator.report2.raw.model.CubeMeasure;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.FormatUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 *  Implements a pivot table made up of text labels.
 */

public class TextTable {

	/**
	 * Expects one font measurer per measure and one record per listed row-tree node. Each listed
	 * column-tree node covers measures.length consecutive value columns.
	 */
	public TextTable(CubeGrouping rows,
		CubeGrouping columns, boolean rowsPostOrder, boolean colPostOrder,
		DataTable table, IFontMeasurer[] fontMeasurers, CubeMeasure[] measures, 
		int skipColumns, int colLevels, int lineHeight) {

		m_Table = table;
		m_FontMeasurers = fontMeasurers;
		m_SkipCols = skipColumns;
		m_ColLevels = colLevels;
		m_LineHeight = lineHeight;

		m_Schema = m_Table.getSchema();

		// for evaluating test scripts
		m_BaseScope = new BasicScope();

		// Filters are built once per measure and reused for every column that measure repeats
		// over. Their value type is taken from that measure's first value column.
		FilterHolder[] holders = new FilterHolder[measures.length];
		for(int i = 0; i < holders.length; i++) {
			holders[i] = new FilterHolder(measures[i],
				m_Schema.getColumnType(m_SkipCols + i));
		}

		// Each value column gets a header level derived from its schema name, which is exposed to
		// scripts as ColumnLevel.
		m_Columns =  new Column[m_Schema.getColumnCount() - m_SkipCols];
		for(int i = 0; i < m_Columns.length; i++) {
			m_Columns[i] = new Column();
			m_Columns[i].setLevel(Integer.valueOf(getLevel(i)));
		}

		List rowList = buildNodes(rows.getRoot(), rowsPostOrder);
		List colList = buildNodes(columns.getRoot(), colPostOrder);

		DataRecord[] records = m_Table.getRecords();

		for(int j = 0; j < records.length; j++) {
			boolean rowBranch = !((TreeNode)rowList.get(j)).isLeaf();
			for(int i = 0; i < m_Columns.length; i++) {
				// colBranch is true unless both the row node and the column node are leaves. With
				// 2 measures, value column 5 belongs to column node 5 / 2 = 2.
				boolean colBranch = !((rowBranch == false) &&
					(((TreeNode)colList.get(i / measures.length)).isLeaf()));

				CubeMeasure m = measures[i % measures.length];
				FilterHolder fh = holders[i % measures.length];
				Object value = records[j].getData(m_SkipCols + i);

				Label label = new Label();

				// rendering style

				label.setBackgroundColor(m.getBackgroundColor());

				Rectangle rect = label.getRectangle();
				rect.setBorderLeft(m.isBorderLeft());
				rect.setBorderRight(m.isBorderRight());
				rect.setBorderTop(m.isBorderTop());
				rect.setBorderBottom(m.isBorderBottom());
				rect.setBorderColor(m.getBorderColor());
				rect.setBorderStyle(m.getBorderStyle());
				rect.setBorderWidth(m.getBorderWidth());

				// padding style

				rect.setPaddingLeft(m.getPaddingLeft());
				rect.setPaddingTop(m.getPaddingTop());
				rect.setPaddingRight(m.getPaddingRight());
				rect.setPaddingBottom(m.getPaddingBottom());

				rect.setKeepTogether(true);

				// text style

				if(m.isShowText() && (value != null)) {
					String text = getFormattedString(value, m);
					label.setText(m_FontMeasurers[i % measures.length], 
						text, m.getTextAlignment());

					label.setFontColor(m.getFontColor());
					label.setFontName(m.getFontName());
					label.setFontBold(m.isFontBold());
					label.setFontItalic(m.isFontItalic());
					label.setFontSize(m.getFontSize());
					label.setFontUnderline(m.isFontUnderline());
					label.setFontStrikethrough(m.isFontStrikethrough());
				}
					
				// A one-field record named "Value" lets the filters test only this cell's value.
				DataRecord dr = 
					new DataRecord(fh.schema, new Object[] {value});
				m_BaseScope.put("Row", Integer.valueOf(j));
				m_BaseScope.put("Column", Integer.valueOf(i));
				// RowLevel counts the nulls at the end of the skipped columns, read from the last
				// one leftward. With 3 skipped columns holding [A, null, null], it is 2.
				int ii = 0;
				while((ii < m_SkipCols) && 
					(records[j].getData(m_SkipCols - ii - 1) == null)) {
					ii++;
				}
				m_BaseScope.put("RowLevel", Integer.valueOf(ii));
				Integer level = m_Columns[i].getLevel();
				m_BaseScope.put("ColumnLevel", level);

				// Cell render rules apply only to leaf-by-leaf cells. The first filter that
				// accepts wins, so rule order matters.
				if(!colBranch) {
					// A failing filter or render is only logged, and the label keeps its measure
					// styling.
					try {
						for(int k = 0; k < fh.filters.length; k++) {
							if(fh.filters[k].accept(dr)) {
								CellRender cr = m.getCellRender(k);
	
								label.setBackgroundColor(cr.getBackground());
								label.setFontColor(cr.getForeground());
	
								if(m.isShowIcon() && 
									StringUtil.notEmpty(cr.getIconName())) {
									label.setImage(cr.getIconName(), 
										m.getIconAlignment());
								}
								break;
							}
						}
					} catch(Throwable t) {
						m_Log.warn("problem during cell render processing: " + t, t);
					}
				}

				label.layout();
				// The height is forced to the line height after layout, so labels from the same
				// record line up across columns.
				label.setHeight(m_LineHeight);
				m_Columns[i].addLabel(label);
			}
		}

		// The initial placement is contiguous, and setWidths stretches every label to its column's
		// widest label.
		int left = 0;
		for(int i = 0; i < m_Columns.length; i++) {
			m_Columns[i].setLeft(left);
			m_Columns[i].setWidths();
			left += m_Columns[i].getWidth();
		}
	}

	private static List buildNodes(TreeNode root, boolean postOrder) {
		List nodes = new ArrayList();
		buildNodes(root, nodes, postOrder);
		return nodes;
	}

	/**
	 * Flattens the tree into leaves plus nodes that show totals. Post order lists a total after
	 * its children; pre order lists it before them.
	 */
	private static void buildNodes(TreeNode node, List nodes, 
		boolean postOrder) {
		if(postOrder) {
			for(TreeNode n : node.getChildren()) {
				buildNodes(n, nodes, postOrder);
			}
			if(node.isLeaf() || node.isShowTotals()) {
				nodes.add(node);
			}
		} else {
			if(node.isLeaf() || node.isShowTotals()) {
				nodes.add(node);
			}
			for(TreeNode n : node.getChildren()) {
				buildNodes(n, nodes, postOrder);
			}
		}
	}

	/**
	 * Moves any column that would straddle a page edge to 20 past that edge. The first page is
	 * pageWidth wide and each later one is bodyWidth wide. With pageWidth 500, a 100-wide column
	 * at 450 moves to 520. With bodyWidth 400, a column at 1250 gives rem 350 and rem1 900, and
	 * because 350 + 100 > 400 it moves to 1320.
	 */
	public void adjustColumns(int pageWidth, int bodyWidth) {
		int left = 0;

		for(int i = 0; i < m_Columns.length; i++) {
			int prev = left;
			int width = m_Columns[i].getWidth();
			if((prev < pageWidth) && (prev + width > pageWidth)) {
				// straddles end of page, force to start of next page
				m_Columns[i].setLeft(left = (pageWidth + 20));
				left += width;
			} else if(prev > pageWidth) {
				int rem = prev - pageWidth;
				int rem1 = pageWidth;
				while(rem > bodyWidth) {
					rem -= bodyWidth;
					rem1 += bodyWidth;
				}
				if((rem < bodyWidth) && (rem + width > bodyWidth)) {
					m_Columns[i].setLeft(left = (rem1 + bodyWidth + 20));
					left += width;
				} else {
					m_Columns[i].setLeft(left);
					left += width;
				}
			} else {
				m_Columns[i].setLeft(left);
				left += width;
			}
		}
	}

	/**
	 * Counts the non-empty "/"-separated parts of the column name, so empty parts from leading or
	 * doubled slashes are ignored. With colLevels 3, the name "a/b" gives level 3 - 2 + 1 = 2.
	 */
	private int getLevel(int column) {
		String cname = m_Schema.getColumnName(m_SkipCols + column);
		String[] names = cname.split("/");
		int count = 0;
		for(int i = 0; i < names.length; i++) {
			if(StringUtil.notEmpty(names[i])) {
				count++;
			}
		}
		return (m_ColLevels - count + 1);
	}

  /**
   * Strings pass through unformatted, and NaN or infinite numbers become "". A null value gives
   * null.
   */
  private String getFormattedString(Object value, CubeMeasure m) {
    if((value != null) && !(value instanceof String)) {
			if(value instanceof Double) {
				Double d = (Double)value;
				if(d.isNaN() || d.isInfinite()) {
					return("");
				}
			} else if(value instanceof Float) {
				Float f = (Float)value;
				if(f.isNaN() || f.isInfinite()) {
					return("");
				}
			}

      Format format = m.getFormat();
      // A format of type "None" skips formatting.
      if((format != null) && !"None".equals(format.getType())) {
        java.text.Format formatter = format.getFormatter();
        // A built formatter is cached on the Format, so later cells with the same measure reuse
        // it.
        if(formatter == null) {
          formatter = FormatUtil.buildFormatter(format, m.getLocale());
          format.setFormatter(formatter);
        }
        if(formatter != null) {
          value = formatter.format(value);
        }
      }
    }

    String valueStr = null;
    if (value != null) {
      valueStr = String.valueOf(value);
    }

    return valueStr;
  }

	public int getColumnCount() {
		return m_Columns.length;
	}

	public int getColumnLeft(int column) {
		return m_Columns[column].getLeft();
	}

	public int getColumnWidth(int column) {
		return m_Columns[column].getWidth();
	}

	/**
	 * Every later column shifts by the width change. Widening column 1 from 80 to 100 moves
	 * columns 2 onward right by 20.
	 */
	public void setColumnWidth(int column, int width) {
		int diff = width - m_Columns[column].getWidth();
		m_Columns[column].setWidth(width);

		for(int i = column + 1; i < m_Columns.length; i++) {
			m_Columns[i].shiftLeft(diff);
		}
	}

	/**
	 * Labels are listed column by column, and top to bottom within each column.
	 */
	public Iterator<Label> getLabelIterator() {
		List<Label> labels = new ArrayList<>();
		for(int i = 0; i < m_Columns.length; i++) {
			m_Columns[i].buildAll(labels);
		}
		return labels.iterator();
	}

	private DataTable m_Table;
	private DataSchema m_Schema;
	private IFontMeasurer[] m_FontMeasurers;

	private Column[] m_Columns;

	private int m_SkipCols;
	private int m_ColLevels;
	private int m_LineHeight;

	private BasicScope m_BaseScope;

	static final ElxLoggerJ m_Log = 
		ElxLoggerJ.getLogger(TextTable.class); 

	/**
	 * Holds one value column's labels stacked vertically. m_Y is the running top for the next
	 * label, and m_Width only grows as labels are added.
	 */
	private static class Column {
		public int getLeft() {
			return(m_X);
		}

		public int getWidth() {
			return(m_Width);
		}

		public void setWidth(int width) {
			m_Width = width;
			setWidths();
		}

		/**
		 * Puts every label of the column at the same x.
		 */
		public void setLeft(int left) {
			m_X = left;
			Iterator iter = m_Labels.iterator();
			while(iter.hasNext()) {
				Label label = (Label)iter.next();
				label.setLeft(left);
			}
		}

		/**
		 * Moves the column and its labels by the offset, keeping each label's relative position.
		 */
		public void shiftLeft(int offset) {
			m_X += offset;
			Iterator iter = m_Labels.iterator();
			while(iter.hasNext()) {
				Label label = (Label)iter.next();
				label.setLeft(label.getLeft() + offset);
			}
		}

		public void buildAll(List labels) {
			labels.addAll(m_Labels); 
		}
		
		public void addLabel(Label label) {
			label.setTop(m_Y);
			m_Y += label.getHeight();
			m_Labels.add(label);

			if(label.getWidth() > m_Width) {
				m_Width = label.getWidth();
			}
		}

		/**
		 * Gives every label the column width so the cells line up.
		 */
		public void setWidths() {
			Iterator iter = m_Labels.iterator();
			while(iter.hasNext()) {
				Label label = (Label)iter.next();
				label.setWidth(m_Width);
			}
		}

		public void setLevel(Integer level) {
			m_Level = level;
		}

		public Integer getLevel() {
			return(m_Level);
		}

		private int m_X = 0;
		private int m_Y = 0;
		private int m_Width;
		private List m_Labels = new ArrayList();
		private Integer m_Level;
	}

	/**
	 * Non-static so that JavaScript filters can share the table's m_BaseScope. The Row and Column
	 * values put into that scope just before accept are therefore visible to the test scripts.
	 */
	private class FilterHolder {
		public FilterHolder(CubeMeasure m, DataType dtype) {
			DefaultPushContext pc = new DefaultPushContext();
			schema = new DataSchema(true, new String[] {"Value"}, 
				new DataType[] {dtype});

			// filters[k] corresponds to cell render k, and the constructor relies on this when
			// calling getCellRender(k).
			filters = new Filter[m.getCellRenderCount()];

			for(int i = 0; i < filters.length; i++) {
				CellRender cr = m.getCellRender(i);
				filters[i] = FilteredDefinition.getFilter("Value", 
					cr.getWhen(), cr.getTest());
				try {
					if(filters[i] instanceof JavaScriptFilter) {
						((JavaScriptFilter)filters[i]).setBaseScope(
							m_BaseScope);
					}
					// If setting the schema fails, the error is logged and the filter stays in the
					// array.
					filters[i].setSchema(pc, schema);
				} catch(Exception e) {
					m_Log.warn("Can't set test schema: " + e);
				}
			}
		}

		public Filter[] filters;
		public DataSchema schema;
	}
}
