/*
 * Adapts the HTML navigator to SVG output by naming the files spec "svg-files.xml" and the ".svg"
 * page extension. It builds the index as one link per page, each calling the script function
 * showPage with that page number.
 */
package com.alvator.report2.engine;

import com.alvator.report2.html.HTMLElement;
import com.alvator.report2.html.HTMLNavigator;
import com.alvator.report2.html.HTMLOutputter;
import com.alvator.report2.html.TOCBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

public class SVGNavigator extends HTMLNavigator {

  @Override
  protected String getFilesSpecName() {
    return "svg-files.xml";
  }

  @Override
  protected String getContentsExtension() {
    return ".svg";
  }

  @Override
  protected String getIndexContents(TOCBuilder tocBuilder) throws IOException {
    int pageCount = tocBuilder.getPageCount();
    HTMLElement rootElement = new HTMLElement("body");
    // Pages are numbered from 1, so a count of 3 gives links labelled page1.svg, page2.svg and
    // page3.svg, each followed by a br.
    for (int pageNo = 1; pageNo <= pageCount; pageNo++) {
      HTMLElement linkElt = rootElement.addChild("a");
      linkElt.addAttribute("href", "javascript:showPage(" + pageNo + ");");
      linkElt.addText("page" + pageNo + getContentsExtension());
      rootElement.addChild("br");
    }
    HTMLOutputter outputter = new HTMLOutputter(false);
    StringWriter indexXML = new StringWriter();   
    // Only the body's children are written, so the returned text has no enclosing body element.
    for (Iterator<Object> children = rootElement.getChildren(); children.hasNext();) {
      outputter.output((HTMLElement) children.next(), indexXML);
    }
    return indexXML.toString();
  } 
}
