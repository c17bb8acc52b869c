/*
 * Collects the pages of a report into its logical model as they arrive, then writes the whole
 * model out as UTF-8 XML once the report ends. Calls must come in order: startReport fetches the
 * report, each startPageSequence attaches a new sequence to it, and addPage appends to the current
 * sequence. Nothing is written until endReport.
 */
package com.alvator.report2.engine;

import com.alvator.arch.xml.XMLWriter;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.RMLSAXOut;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.util.ByteCounterOutputStream;

import java.io.OutputStreamWriter;
import java.io.Writer;

public class LogicalPageListener implements PageListener {

  /**
   * Set at construction, and cleared at the end of endReport.
   */
  private Result m_Result;
  private LogicalReport m_Report;
  private PageSequence m_PageSequence;

  public LogicalPageListener(Result result) {
    m_Result = result;
  }

  public void startReport(PageSource pageSource) throws RenderException {
    m_Report = pageSource.getLogicalReport();
  }

  public void startPageSequence(PageSequence pageSequence) throws
      RenderException {
    // The sequence is kept as well as attached, so that later addPage calls know where to append.
    m_PageSequence = pageSequence;
    m_Report.addPageSequence(m_PageSequence);
  }

  /**
   * This needs startPageSequence to have run first, because m_PageSequence is null before then and
   * again after endPageSequence.
   */
  public void addPage(Page page) throws RenderException {
    m_PageSequence.addPage(page);
  }

  public void endPageSequence(PageSequence pageSequence) throws RenderException {
    m_PageSequence = null;
  }

  public void endReport(PageSource pageSource) throws RenderException {
    Writer writer = null;
    try {
      ByteCounterOutputStream out = new ByteCounterOutputStream(m_Result.getOutputStream());
      writer = new OutputStreamWriter(out, "UTF-8");
      XMLWriter xmlOut = new XMLWriter(writer);
      // The whole report is serialised in one pass, here at the end, so any sequences and pages
      // added earlier are included.
      RMLSAXOut.process(xmlOut, m_Report, true);
      xmlOut.flush();
      writer.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      // Any failure while opening, serialising or flushing reaches the caller as a
      // RenderException.
      throw new RenderException("Error writing output : " + e);
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        }
        catch (Exception ignored) {
        }
      }
    }
    // process complete clean up
    m_Result = null;
    // All state is dropped here, so the listener cannot take another report after endReport.
    m_Report = null;
    m_PageSequence = null;
  }

}
