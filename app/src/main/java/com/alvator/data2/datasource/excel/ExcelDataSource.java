/*
 * Holds the settings of one Excel-file data source: name, description, workbook URL, range spec,
 * header-row count, an XLSX flag and the column schema. Each setter replaces a field and marks the
 * source dirty only when `changed` reports a difference. Reading is delegated: `inferSchema` and
 * `pushTo` each create a fresh `XProcessor` through `getExcelProcessor`, which reads the source's
 * current URL, range and header row at that moment. `getParameters` scans the same URL and range
 * strings that the processor later passes through `context.substitute`.
 */
package com.alvator.data2.datasource.excel;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.util.List;

public class ExcelDataSource
extends FileBasedDataSource {

  /**
   * Gives an empty name and a new empty schema; the URL stays null until `setURL` is called.
   */
  public ExcelDataSource() {
    this("", new DataSchema());
  }

  public ExcelDataSource(String t_Name, DataSchema t_Schema) {
    m_Name = t_Name;
    m_Schema = t_Schema;
  }

  @Override
  public String getName() {
    return m_Name;
  }

  @Override
  public String getDescription() {
    return m_Description;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public String getURL() {
    return m_URL;
  }

  public String getRange() {
    return m_Range;
  }

  public int getHeaderRow() {
    return m_HeaderRow;
  }

  /**
   * The header-row count is how many rows at the top of the range are skipped before data. Zero
   * means the range has no header.
   */
  public void setHeaderRow(int headerRow) {
    if (headerRow != m_HeaderRow) {
      m_HeaderRow = headerRow;
      setDirty(true);
    }
  }

  public void setName(String t_Name) {
    if (changed(m_Name, t_Name)) {
      m_Name = t_Name;
      setDirty(true);
    }
  }

  public void setDescription(String t_Description) {
    if (changed(m_Description, t_Description)) {
      m_Description = t_Description;
      setDirty(true);
    }
  }

  public void setURL(String URL) {
    if (changed(m_URL, URL)) {
      m_URL = URL;
      setDirty(true);
    }
  }

  public void setRange(String range) {
    if (changed(m_Range, range)) {
      m_Range = range;
      setDirty(true);
    }
  }

  public void setXLSX(boolean xlsx) {
    if (changed(m_XLSX, xlsx)) {
      m_XLSX = xlsx;
      setDirty(true);
    }
  }

  public boolean isXLSX() {
    return m_XLSX;
  }

  public void setSchema(DataSchema t_Schema) {
    if (changed(m_Schema, t_Schema)) {
      m_Schema = t_Schema;
      setDirty(true);
    }
  }

  /**
   * Builds a new `ArgumentMap` on every call, so the result holds the parameters referenced in the
   * URL and the range as they are now.
   */
  @Override
  public List<Parameter> getParameters() {
    ArgumentMap map = new ArgumentMap();
    map.extractParameters(m_URL);
    map.extractParameters(m_Range);
    return map.getParameters();
  }

  @Override
  public DataSchema getSchema() {
    return m_Schema;
  }

  /**
   * The context is not used here. A new processor is made per call, so each one captures the
   * schema current at that call.
   */
  protected IExcelProcessor getExcelProcessor(PushContext context) {
    return new XProcessor(this);
  }

  /**
   * Replaces the schema directly without calling `setDirty`. A null result, which comes from a
   * read error or an unresolvable range, leaves the old schema in place.
   */
  public void inferSchema(PushContext context) {
    DataSchema schema = getExcelProcessor(context).inferSchema(context);
    if (schema != null) {
      m_Schema = schema;
    }
  }

  @Override
  public void pushTo(PushContext context, DataListener listener) {
    getExcelProcessor(context).pushTo(context, listener);
  }

  private static boolean initDone = false;
  private String m_Name, m_Description;
  private String m_URL;
  /**
   * A bare "=" is handled by `XRangeBuilder` as columns 0..255 and all rows, from sheet 0 to the
   * last sheet that has rows.
   */
  private String m_Range = "=";
  private int m_HeaderRow;
  private boolean m_XLSX;
  private DataSchema m_Schema;

  public static final String TYPE = "Excel";
}
