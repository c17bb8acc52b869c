/*
 * Services the report engine gives a Callback while it renders one element. These cover the raw
 * element, its control source, data lookup and expression evaluation, delimiter-based text
 * substitution, and font measuring. They also cover the output side: a Glint drawing target, an
 * image sink or added logical elements, plus the element's size.
 */
package com.alvator.report2.logical.callback;

import com.alvator.data2.Data;
import com.alvator.data2.DataTable;
import com.alvator.glint.IGlint;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.raw.model.CallbackElement;
import com.alvator.repository.RMLFileObject;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.Properties;

public interface CallbackContext {
  public CallbackElement getRaw();

  public String getControlSource();

  public boolean isPreview();

  /**
   * Callbacks pass their own placeholder delimiters here, such as "${" and "}" for HTML and the
   * backslash-escaped pair for RTF.
   */
  public String substitute(String source, String start, String end);

  public IFontMeasurer getFontMeasurer(Font font);

  public Object evaluate(String value, String onError);

  public String getParameter(String paramName);

  public Data getData();

  public DataTable getDataTable(String table, Properties table_props);

  public Object getDataValue();

  public IGlint getGlint();

  public RMLFileObject getFile(String s) throws FileNotFoundException;

  public boolean showAsImage();

  public void setImage(BufferedImage image);

  public void addOutput(LogicalElement elem);

  public Rectangle getRect();

  /**
   * The callbacks in this package divide both dimensions by 20 to get pixel sizes, and the HTML
   * callback passes heights back to setHeight in these same units.
   */
  public Dimension getSize();

  public void setHeight(int height);
}
