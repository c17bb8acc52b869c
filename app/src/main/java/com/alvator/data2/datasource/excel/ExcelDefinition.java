/*
 * Converts between a ds:datasource XML element and an `ExcelDataSource`. `getDataSource` checks
 * the element, requires its schema and excel children, reads the url, range, header and xlsx
 * attributes, and applies them through the source's setters. `setDataSource` writes the same
 * information back, adding the schema and security children before the excel child. On read the
 * header-row attribute takes precedence over the first-row-header attribute, but on write only
 * header-row is produced.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class ExcelDefinition
extends DataSourceDefinition {

  @Override
  public IDataSource getDataSource(
    DataSourceManager manager, Element element)
  throws DataException {

    // A wrong element is a caller error and gets `IllegalArgumentException`. Missing children
    // inside a correct element are content errors and get `DataException`.
    if (   !"datasource".equals(element.getName())
        || (element.getNamespace() != NS_DATASOURCE)) {
      throw new IllegalArgumentException(
        "Element " + element.getName() + " is not a ds:datasource");
    }

    String id = element.getAttributeValue("name");
    Element schemaElt = element.getChild("schema", NS_DATASOURCE);
    if (schemaElt == null) {
      throw new DataException("Can't load schema");
    }

    DataSchema schema = loadSchema(schemaElt);
    Element excel = element.getChild("excel", NS_DATASOURCE);
    if (excel == null) {
      throw new DataException("Can't load excel element");
    }

    String URL = excel.getAttributeValue("url");
    String range = excel.getAttributeValue("range");
    int headerRow = 0;

    // A header-row value that cannot be parsed leaves `headerRow` at 0 and does not fall back to
    // first-row-header.
    String t_HeaderRow = excel.getAttributeValue(HEADER_ROW);
    if (StringUtil.notEmpty(t_HeaderRow)) {
      try {
        headerRow = Integer.parseInt(t_HeaderRow);
      }
      catch (NumberFormatException ignore) {
      } // catch
    }
    else {
      // Reached only when header-row is absent or empty: first-row-header "Yes" means one header
      // row, and any other value means none.
      String first_row_header = excel.getAttributeValue(FIRST_ROW_HEADER);
      if ("Yes".equals(first_row_header)) {
        headerRow = 1;
      }
    }

    String l_XLSX = excel.getAttributeValue(XLSX);
    ExcelDataSource ds = new ExcelDataSource(id, schema);
    ds.setURL(URL);
    ds.setRange(range);
    ds.setDescription(element.getAttributeValue("description"));
    ds.setHeaderRow(headerRow);
    // Only the exact string "Yes" turns the flag on. "yes", "No" or a missing attribute all give
    // false.
    ds.setXLSX("Yes".equals(l_XLSX));
    ds.setSecurity(loadSecurity(element));
    return ds;
  }

  @Override
  public Element setDataSource(IDataSource dataSource) throws DataException {
    if (!(dataSource instanceof ExcelDataSource)) {
      throw new IllegalArgumentException("Not a ExcelDataSource");
    }
    ExcelDataSource excel = (ExcelDataSource) dataSource;

    // The base-class element carries the name and description. The schema and security are added
    // before the excel child, mirroring the order `getDataSource` looks them up.
    Element element = defineDataSource(excel);
    saveSchema(excel.getSchema(), element);
    saveSecurity(excel.getSecurity(), element);

    Element excelElt = new Element("excel", NS_DATASOURCE);
    setAttribute(excelElt, "url", excel.getURL());
    setAttribute(excelElt, "range", excel.getRange());
    // Always written, even as 0, so reading this element back takes the header-row branch and
    // ignores first-row-header.
    setAttribute(excelElt, "header-row", excel.getHeaderRow());
    // Written as "Yes" or "No", the only forms the reader distinguishes.
    setAttribute(excelElt, "xlsx", excel.isXLSX() ? "Yes" : "No");
    element.addContent(excelElt);

    return element;
  }

  public static final String URL = "url";
  public static final String RANGE = "range";
  public static final String FIRST_ROW_HEADER = "first-row-header";
  public static final String HEADER_ROW = "header-row";
  public static final String XLSX = "xlsx";
}
