/*
 * Writes report pages to the result's output stream through an OdfGenerator. startReport stores
 * the page source. The first startPageSequence opens the stream and builds the generator with the
 * Snap setting. addPage renders each page through that generator. endReport closes the generator
 * and then the stream, and IO errors become RenderExceptions.
 */
package com.alvator.report2.physical.odf

import com.alvator.report2._
import com.alvator.report2.engine._
import com.alvator.report2.logical.model._

import java.io._

class OdfPageListener(result: Result) 
  extends PageListener {

  private var m_PageSource: PageSource = null
  private var m_bInit = false
  private var m_Out: OutputStream = null
  private var m_Generator: OdfGenerator = null
  
  def startReport(psrc: PageSource): Unit = {
    m_PageSource = psrc
  }

  def initParameters(): Unit = {
    m_bInit = true
    val rd = m_PageSource.getRenderDetails
    val snap = rd.isSet("Snap")

    try {
      m_Out = result.getOutputStream
      m_Generator = new OdfGenerator(
        m_PageSource.getLogicalReport,
        m_Out
      )
      m_Generator.setSnap(snap)
    } catch {
      case ex: IOException => throw new RenderException(
        "Error opening stream: " + ex,
        ex
      )
    }
  }

  def startPageSequence(ps: PageSequence): Unit = { 
    // Only the first sequence initialises, so later sequences share one generator and stream.
    if (!m_bInit) initParameters()
  }

  def addPage(p: Page): Unit = {
    try {
      m_Generator.renderPage(p)
    } catch {
      case ex: IOException => throw new RenderException(
        "Error writing page: " + ex,
        ex
      )
    }    
  }

  def endPageSequence(ps: PageSequence): Unit = {}

  def endReport(psrc: PageSource): Unit = {
    if (m_bInit) {
      try {
        // The inner finally closes the stream even when closing the generator throws.
        try {
          m_Generator.close()
        } finally {
          m_Out.close()
        }
      } catch {
        case ex: IOException => throw new RenderException(
          "Error closing stream: " + ex,
          ex
        )
      }
      m_Generator = null
      m_Out = null
    }
  }
}
