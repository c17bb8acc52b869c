/*
 * Converts between XML data source elements in the NS_DATASOURCE namespace and CubeDataSource
 * objects. getDataSource checks the element and picks a reader by its version attribute, while
 * setDataSource always writes the version 2 layout. Both readers use the same order: an optional
 * schema, the required cube element, the parent source, a new Cube, then hierarchies, measures,
 * rows and columns. Rows and columns come after the hierarchies because they look up hierarchies
 * already registered in the cube by name. Levels are read by loadLevel and written by saveLevels
 * or by the row and column writers, with hide-totals stored as the inverse of show totals.
 */
package com.alvator.data2.olap;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.Iterator;
import java.util.List;

public class CubeDefinition extends DataSourceDefinition
{
	public IDataSource getDataSource(DataSourceManager a_SourceMgr, Element a_Element) throws DataException
	{
		// The namespace is compared with != and so by reference, so the element must carry the
		// same Namespace instance as NS_DATASOURCE.
		if("datasource".equals(a_Element.getName()) == false || a_Element.getNamespace() != NS_DATASOURCE)
			throw new IllegalArgumentException("Element " + a_Element.getName() + " is not a ds:datasource");
		String	l_VersionStr = a_Element.getAttributeValue("version");
		// Example: version="1" or no version attribute goes to getDataSource1, while "2" or any
		// other value, such as "3", goes to getDataSource2.
		if(StringUtil.isEmpty(l_VersionStr) || "1".equals(l_VersionStr))
			return getDataSource1(a_SourceMgr, a_Element);
		else
			return getDataSource2(a_SourceMgr, a_Element);
	}
	
	/**
	 * Reads the first layout, where dimension elements typed "Level" become single-level
	 * dimensions and the rest become hierarchies. Rows and columns there name a dimension only.
	 * Throws DataException when the cube child is absent.
	 */
	public IDataSource getDataSource1(DataSourceManager a_SourceMgr, Element a_Element) throws DataException
	{
		CubeDataSource	l_Ret;
		DataSchema		l_Schema = null;
		
		String			l_Name = a_Element.getAttributeValue("name");
		
		Element			l_SchemaElement = a_Element.getChild("schema", NS_DATASOURCE);
		// The schema is optional, and setSchema is only called when a schema element was loaded.
		if(l_SchemaElement != null)
			l_Schema = loadSchema(l_SchemaElement);
		
		Element			l_CubeElement = a_Element.getChild("cube", NS_DATASOURCE);
		if(l_CubeElement == null)
			throw new DataException("Can't load cube element");

		// The parent source is resolved before the Cube is created, because the Cube is
		// constructed around it.
		IDataSource		l_Parent = getParent(a_SourceMgr, l_CubeElement);
		
		Cube			l_Cube = new Cube(l_Parent);

		// Must run before defineRows and defineColumns, which use hasHierarchy and getHierarchy on
		// what this registers.
		defineDimensions(l_CubeElement, l_Cube);
		
		Measure[]		l_Measures = defineMeasures(l_CubeElement, l_Cube);
		
		IDimension[]	l_Rows = defineRows(l_CubeElement, l_Cube);

		IDimension[]	l_Columns = defineColumns(l_CubeElement, l_Cube, l_Rows);

		l_Ret = new CubeDataSource(l_Name, l_Cube, l_Rows, l_Columns, l_Measures);

		l_Ret.setDescription(a_Element.getAttributeValue("description"));
		// Only the exact value "Yes" gives true, so "yes", "true" or a missing attribute all give
		// false.
		l_Ret.setCollapseRows("Yes".equals(l_CubeElement.getAttributeValue("collapse-rows")));
		l_Ret.setCollapseColumns("Yes".equals(l_CubeElement.getAttributeValue("collapse-columns")));
		l_Ret.setKeepRowTotals("Yes".equals(l_CubeElement.getAttributeValue("keep-row-totals")));
		l_Ret.setKeepColumnTotals("Yes".equals(l_CubeElement.getAttributeValue("keep-column-totals")));
		
		if(l_Schema != null)
			l_Ret.setSchema(l_Schema);
		
		return l_Ret;
	}
	
	/**
	 * Uses the cube hierarchy when one exists with the column's dimension name. Otherwise it
	 * creates a new dimension with the same Ascending and Each Value defaults that loadLevel
	 * applies. Result order follows the document order of the column elements.
	 */
	private IDimension[] defineColumns(Element a_Element, Cube a_Cube, final IDimension[] a_Rows)
	{
		List		l_Columns = a_Element.getChildren("column", NS_DATASOURCE);
		IDimension[]	l_Ret = new IDimension[l_Columns.size()];

		for (int i=0; i<l_Ret.length; i++)
		{
			String	l_DimensionName = ((Element) l_Columns.get(i)).getAttributeValue("dimension");
			
			if(a_Cube.hasHierarchy(l_DimensionName))
				l_Ret[i] = a_Cube.getHierarchy(l_DimensionName);
			else
				l_Ret[i] = a_Cube.createDimension(l_DimensionName, "Ascending", "Each Value", "", null, true);
		}

		return l_Ret;
	}

	/**
	 * Same lookup-or-create rule as defineColumns, applied to the row children.
	 */
	private IDimension[] defineRows(Element a_Element, Cube a_Cube)
	{
		List		l_Rows = a_Element.getChildren("row", NS_DATASOURCE);
		IDimension[]	l_Ret = new IDimension[l_Rows.size()];

		for (int i=0; i<l_Ret.length; i++)
		{
			String	l_DimensionName = ((Element) l_Rows.get(i)).getAttributeValue("dimension");
			
			if(a_Cube.hasHierarchy(l_DimensionName))
			{
				l_Ret[i] = a_Cube.getHierarchy(l_DimensionName);
			}
			else
			{
				l_Ret[i] = a_Cube.createDimension(l_DimensionName, "Ascending", "Each Value", "", null, true);
			}
		}

		return l_Ret;
	}

	/**
	 * Adapts the measure elements to CubeHelper.MeasureInfoSet so buildMeasures can read each
	 * measure by position.
	 */
	private Measure[] defineMeasures(Element a_Element, final Cube theCube) throws DataException
	{
		final List	l_Measures = a_Element.getChildren("measure", NS_DATASOURCE);

		return CubeHelper.buildMeasures(new CubeHelper.MeasureInfoSet()
		{
			@Override
			public int getCount()
			{
				return l_Measures.size();
			}

			@Override
			public String[] getFunctionInfo(int a_Index)
			{
				Element l_Measure = (Element) l_Measures.get(a_Index);

				// The order must match MeasureInfoSet.NAME, FUNCTION_NAME and PATTERN (0, 1, 2),
				// since buildMeasures indexes the array by those constants.
				return new String[]
				{
					l_Measure.getAttributeValue("name"),
					l_Measure.getAttributeValue("function"),
					l_Measure.getAttributeValue("pattern")
				};
			}

			@Override
			public Cube getCube() { return theCube; }
		});
	}

	/**
	 * A dimension typed "Level" becomes a single-level dimension built from the dimension
	 * element's own attributes. Any other or missing type becomes a hierarchy named by the
	 * element, with its level children.
	 */
	private void defineDimensions(Element a_Element, Cube a_Cube)
	{
		List		l_Dimensions = a_Element.getChildren("dimension", NS_DATASOURCE);
		
		for(Iterator iterDims = l_Dimensions.iterator(); iterDims.hasNext();)
		{
			Element		l_Dimension = (Element) iterDims.next();
			String		l_Name = l_Dimension.getAttributeValue("name");
			String		l_Type = l_Dimension.getAttributeValue("type");
			
			if("Level".equals(l_Type))
				a_Cube.createDimension(loadLevel(a_Cube, l_Dimension));					
			else
				a_Cube.createHierarchy(l_Name, loadLevels(a_Cube, l_Dimension));
		}
	}
	
	/**
	 * Reads the version 2 layout written by setDataSource, which has top-level hierarchy elements
	 * and typed row and column elements. It also reads column-title and row-title.
	 */
	public IDataSource getDataSource2(
		DataSourceManager	a_SourceMgr,
		Element				a_Element) throws DataException
	{
		CubeDataSource	l_Ret;
		DataSchema		l_Schema = null;
		
		String			l_Name = a_Element.getAttributeValue("name");
		
		Element			l_SchemaElement = a_Element.getChild("schema", NS_DATASOURCE);
		if(l_SchemaElement != null)
			l_Schema = loadSchema(l_SchemaElement);
		
		Element			l_CubeElement = a_Element.getChild("cube", NS_DATASOURCE);
		if(l_CubeElement == null)
			throw new DataException("Can't load cube element");

		IDataSource		l_Parent = getParent(a_SourceMgr, l_CubeElement);
		
		Cube			l_Cube = new Cube(l_Parent);

		defineDimensions2(l_CubeElement, l_Cube);
		
		Measure[]		l_Measures = defineMeasures(l_CubeElement, l_Cube);
		
		IDimension[]	l_Rows = defineRows2(l_CubeElement, l_Cube);

		IDimension[]	l_Columns = defineColumns2(l_CubeElement, l_Cube);

		l_Ret = new CubeDataSource(l_Name, l_Cube, l_Rows, l_Columns, l_Measures);

		l_Ret.setDescription(a_Element.getAttributeValue("description"));
		l_Ret.setCollapseRows("Yes".equals(l_CubeElement.getAttributeValue("collapse-rows")));
		l_Ret.setCollapseColumns("Yes".equals(l_CubeElement.getAttributeValue("collapse-columns")));
		l_Ret.setKeepRowTotals("Yes".equals(l_CubeElement.getAttributeValue("keep-row-totals")));
		l_Ret.setKeepColumnTotals("Yes".equals(l_CubeElement.getAttributeValue("keep-column-totals")));
		l_Ret.setColumnTitle(l_CubeElement.getAttributeValue("column-title"));
		l_Ret.setRowTitle(l_CubeElement.getAttributeValue("row-title"));
		
		if(l_Schema != null)
			l_Ret.setSchema(l_Schema);
		
		return l_Ret;
	}
	
	private IDimension[] defineColumns2(Element a_Element, Cube a_Cube)
	{
		List			l_Columns = a_Element.getChildren("column", NS_DATASOURCE);
		IDimension[]	l_Ret = new IDimension[l_Columns.size()];

		for (int i=0; i<l_Ret.length; i++)
		{
			Element l_Column = (Element) l_Columns.get(i);
			
			// Type "hierarchy" refers by name to a hierarchy made by defineDimensions2. Any other
			// type, such as "level", builds a new single-level dimension from the element itself.
			// Example: a column with type "level", name "Region" and sort "Descending" yields a
			// dimension whose one level is Region, sorted Descending and grouped on Each Value.
			if("hierarchy".equals(l_Column.getAttributeValue("type")))
				l_Ret[i] = a_Cube.getHierarchy(l_Column.getAttributeValue("name"));
			else
				l_Ret[i] = a_Cube.createDimension(loadLevel(a_Cube, l_Column));
		}

		return l_Ret;
	}

	/**
	 * Mirrors defineColumns2 for row elements.
	 */
	private IDimension[] defineRows2(Element a_Element, Cube a_Cube)
	{
		List		l_Rows = a_Element.getChildren("row", NS_DATASOURCE);
		IDimension[]	l_Ret = new IDimension[l_Rows.size()];

		for (int i=0; i<l_Ret.length; i++)
		{
			Element l_Row = (Element) l_Rows.get(i);
			
			if("hierarchy".equals(l_Row.getAttributeValue("type")))
				l_Ret[i] = a_Cube.getHierarchy(l_Row.getAttributeValue("name"));
			else
				l_Ret[i] = a_Cube.createDimension(loadLevel(a_Cube, l_Row));
		}

		return l_Ret;
	}

	/**
	 * Each hierarchy child becomes a cube hierarchy named by its name attribute, with its level
	 * children in document order.
	 */
	private void defineDimensions2(Element a_Element, Cube a_Cube)
	{
		List		l_Dimensions = a_Element.getChildren("hierarchy", NS_DATASOURCE);
		
		for(Iterator iterDims = l_Dimensions.iterator(); iterDims.hasNext();)
		{
			Element		l_Dimension = (Element) iterDims.next();
			String		l_Name = l_Dimension.getAttributeValue("name");
			
			a_Cube.createHierarchy(l_Name, loadLevels(a_Cube, l_Dimension));
		}
	}
	
	/**
	 * Throws IllegalArgumentException for anything other than a CubeDataSource. The schema goes on
	 * the data source element, while hierarchies, measures, rows, columns and flags go inside the
	 * cube element, which is appended last.
	 */
	public Element setDataSource(IDataSource a_DataSource) throws DataException
	{
		if((a_DataSource instanceof CubeDataSource) == false)
			throw new IllegalArgumentException("Not a CubeDataSource2");

		CubeDataSource	l_DataSource = (CubeDataSource) a_DataSource;
		Element			l_Ret = defineDataSource(l_DataSource);

		l_Ret.setAttribute("version", "2");
		
		Element l_CubeElement = new Element("cube", NS_DATASOURCE);
		l_CubeElement.setAttribute("parent", l_DataSource.getParent().getName());
		l_CubeElement.setAttribute("column-title", l_DataSource.getColumnTitle());
		l_CubeElement.setAttribute("row-title", l_DataSource.getRowTitle());
		
		DataSchema	l_Schema = l_DataSource.getCachedSchema();
		// Only a cached schema is written; when there is none, no schema element is produced.
		if(l_Schema != null)
			saveSchema(l_Schema, l_Ret);
		
		setDimensions(l_DataSource, l_CubeElement);

		setMeasures(l_DataSource, l_CubeElement);
		setRows(l_DataSource, l_CubeElement);
		setColumns(l_DataSource, l_CubeElement);

		// getDataSource2 reads these back as true only when the stored value is exactly "Yes".
		setAttribute(l_CubeElement, "collapse-rows", l_DataSource.isCollapseRows());
		setAttribute(l_CubeElement, "collapse-columns", l_DataSource.isCollapseColumns());
		setAttribute(l_CubeElement, "keep-row-totals", l_DataSource.isKeepRowTotals());
		setAttribute(l_CubeElement, "keep-column-totals", l_DataSource.isKeepColumnTotals());

		l_Ret.addContent(l_CubeElement);
		
		return l_Ret;
	}
	
	/**
	 * A Hierarchy column is written by name only and relies on the hierarchy element from
	 * setDimensions. Any other dimension is written as type "level" with only its first level's
	 * attributes, which defineColumns2 turns back into a single-level dimension.
	 */
	private void setColumns(CubeDataSource a_DataSource, Element a_CubeElement)
	{
		IDimension[]	l_Columns = a_DataSource.getColumns();
		
		for (int i=0; i<l_Columns.length; i++)
		{
			Element l_ColumnElement = new Element("column", NS_DATASOURCE);

			if(l_Columns[i] instanceof Hierarchy)
			{
				setAttribute(l_ColumnElement, "type", "hierarchy");
				setAttribute(l_ColumnElement, "name", l_Columns[i].getName());
			}
			else
			{
				setAttribute(l_ColumnElement, "type", "level");

				Level	l_Level = l_Columns[i].getLevel(0);
				
				setAttribute(l_ColumnElement, "name", l_Level.getName());
				setAttribute(l_ColumnElement, "sort", l_Level.getSortOrder());		
				setAttribute(l_ColumnElement, "group-on", l_Level.getGroupOn());		
				setAttribute(l_ColumnElement, "group-data", l_Level.getGroupData());		
				setAttribute(l_ColumnElement, "derived-field", l_Level.getDerivedFieldName());		
				// Stores the inverse of isShowTotals, matching loadLevel, which shows totals
				// unless hide-totals is "Yes".
				setAttribute(l_ColumnElement, "hide-totals", !l_Level.isShowTotals());		
			}
			
			a_CubeElement.addContent(l_ColumnElement);
		}
	}

	/**
	 * Mirrors setColumns for the row dimensions.
	 */
	private void setRows(CubeDataSource a_DataSource, Element a_CubeElement)
	{
		IDimension[]	l_Rows = a_DataSource.getRows();
		
		for (int i=0; i<l_Rows.length; i++)
		{
			Element l_RowElement = new Element("row", NS_DATASOURCE);

			if(l_Rows[i] instanceof Hierarchy)
			{
				setAttribute(l_RowElement, "type", "hierarchy");
				setAttribute(l_RowElement, "name", l_Rows[i].getName());
			}
			else
			{
				setAttribute(l_RowElement, "type", "level");

				Level	l_Level = l_Rows[i].getLevel(0);
				
				setAttribute(l_RowElement, "name", l_Level.getName());
				setAttribute(l_RowElement, "sort", l_Level.getSortOrder());		
				setAttribute(l_RowElement, "group-on", l_Level.getGroupOn());		
				setAttribute(l_RowElement, "group-data", l_Level.getGroupData());		
				setAttribute(l_RowElement, "derived-field", l_Level.getDerivedFieldName());		
				setAttribute(l_RowElement, "hide-totals", !l_Level.isShowTotals());		
			}
			
			a_CubeElement.addContent(l_RowElement);
		}
	}

	/**
	 * Writes each hierarchy as a hierarchy element holding its level elements, the form
	 * defineDimensions2 reads.
	 */
	private void setDimensions(CubeDataSource a_DataSource, Element a_CubeElement)
	{
		IDimension[]	l_Dimensions = a_DataSource.getHierarchies();
		
		for (int i=0; i<l_Dimensions.length; i++)
		{
			Element l_Dimension = new Element("hierarchy", NS_DATASOURCE);
			l_Dimension.setAttribute("name", l_Dimensions[i].getName());
			
			saveLevels(l_Dimension, l_Dimensions[i]);
			
			a_CubeElement.addContent(l_Dimension);
		}
	}

	private void setMeasures(CubeDataSource a_DataSource, Element a_CubeElement)
	{
		Measure[]		l_Measures = a_DataSource.getMeasures();

		for (int i=0; i<l_Measures.length; i++)
		{
			Element l_Measure = new Element("measure", NS_DATASOURCE);
			l_Measure.setAttribute("name", l_Measures[i].getName());
			l_Measure.setAttribute("function", l_Measures[i].getFunction().getName());
			
			String	l_Pattern = l_Measures[i].getColumnNamePattern();
			// The pattern is written only when non-empty, so on reading a missing pattern reaches
			// buildMeasures as whatever getAttributeValue returns for an absent attribute.
			if(StringUtil.notEmpty(l_Pattern))
				l_Measure.setAttribute("pattern", l_Pattern);

			a_CubeElement.addContent(l_Measure);
		}
	}

	private void saveLevels(Element a_Dimension, IDimension a_Dimension2)
	{
		int		l_Count = a_Dimension2.getLevelCount();
		
		for (int i=0; i<l_Count; i++)
		{
			Level	l_Level = a_Dimension2.getLevel(i);
			
			Element l_LevelElement = new Element("level", NS_DATASOURCE);
			
			setAttribute(l_LevelElement, "name", l_Level.getName());
			setAttribute(l_LevelElement, "sort", l_Level.getSortOrder());		
			setAttribute(l_LevelElement, "group-on", l_Level.getGroupOn());		
			setAttribute(l_LevelElement, "group-data", l_Level.getGroupData());		
			setAttribute(l_LevelElement, "derived-field", l_Level.getDerivedFieldName());		
			// Here hide-totals is written as an explicit "Yes" or "No" string, the inverse of
			// isShowTotals.
			setAttribute(l_LevelElement, "hide-totals", l_Level.isShowTotals() ? "No" : "Yes");		
			
			a_Dimension.addContent(l_LevelElement);
		}
	}

	/**
	 * Keeps document order; an element with no level children gives an empty array.
	 */
	private Level[] loadLevels(
		Cube	a_Cube, 
		Element	a_Element)
	{
		List		l_Levels = a_Element.getChildren("level", NS_DATASOURCE);
		Level[]		l_Ret = new Level[l_Levels.size()];
		for (int i=0; i<l_Ret.length; i++)
			l_Ret[i] = loadLevel(a_Cube, (Element) l_Levels.get(i));
		
		return l_Ret;
	}

	/**
	 * sort and group-on fall back to "Ascending" and "Each Value" when StringUtil.isEmpty reports
	 * them empty, while group-data and derived-field pass through unchanged. Totals are shown
	 * unless hide-totals is exactly "Yes", so "No", "yes" or a missing attribute all show totals.
	 */
	private Level loadLevel(Cube a_Cube, Element a_LevelElement)
	{
		String	l_Sort = a_LevelElement.getAttributeValue("sort");
		if(StringUtil.isEmpty(l_Sort))
			l_Sort = "Ascending";
		
		String	l_GroupOn = a_LevelElement.getAttributeValue("group-on");
		if(StringUtil.isEmpty(l_GroupOn))
			l_GroupOn = "Each Value";

		String	l_GroupData = a_LevelElement.getAttributeValue("group-data");

		String	l_DerivedField = a_LevelElement.getAttributeValue("derived-field");
		
		boolean	l_ShowTotals  = "Yes".equals(a_LevelElement.getAttributeValue("hide-totals")) == false;
		
		return a_Cube.createLevel(
			a_LevelElement.getAttributeValue("name"),
			l_Sort,
			l_GroupOn,
			l_GroupData,
			l_DerivedField,
			l_ShowTotals);
	}
}
