/*
 * Wraps another PageListener and passes every event on to it, logging report progress and counting
 * the pages it forwards. addPage logs at thinning intervals. If the current thread is interrupted,
 * addPage drops the page without forwarding or counting it. endReport records the final count as a
 * JobPageCount after the wrapped listener has finished.
 */
package com.alvator.report2.engine.pl

import com.alvator.arch._
import com.alvator.arch.job._
import com.alvator.report2.engine._
import com.alvator.report2.logical.model._

class AuditPageListener(next: PageListener, result: Result) extends PageListener with LoggingHelper {
  private var pageCount: Int = 0
  private val logCat = LoggingHelper.logName(getClass)

  @Override
  def startReport(psrc: PageSource): Unit = {
    JobLogging.info(logCat, "Report Started")
    next.startReport(psrc)
  }

  @Override
  def startPageSequence(ps: PageSequence): Unit = {
    // pageCount stays 0 until a page is forwarded, so only sequences that start before any page
    // get this log line.
    if (pageCount == 0) JobLogging.info(logCat, "Rendering Started")
    next.startPageSequence(ps)
  }

  @Override
  def addPage(p: Page): Unit = {
    if (outputPageRenderingInfo()) {
      JobLogging.info(logCat, "Rendering Page " + (pageCount + 1))
    }
    if (Thread.currentThread().isInterrupted) {
      JobLogging.warn(logCat, "Interrupt detected in addPage")
      return
    }
    next.addPage(p)
    // The count is only incremented after forwarding, so a page whose next.addPage throws is not
    // counted.
    pageCount = pageCount + 1
  }

  @Override
  def endPageSequence(ps: PageSequence): Unit = {
    next.endPageSequence(ps)
  }

  @Override
  def endReport(psrc: PageSource): Unit = {
    JobLogging.info(logCat, "Rendering Complete")
    next.endReport(psrc)
    JobLogging.info(logCat, "Report Complete")
    JobLogging.add(JobPageCount(pageCount))
  }

  // Logs each of the first 10 pages, then less often as the page count grows.
  private def outputPageRenderingInfo(): Boolean = {
    // Tests the 1-based number of the page about to render. Pages 1–10, 20, 30, … 100, 200, … log,
    // but pages 25 and 150 do not. Past 100000, no page logs.
    val test: Int = pageCount + 1
    if (test <= 10) return true
    if (test <= 100 && test % 10 == 0) return true
    if (test <= 1000 && test % 100 == 0) return true
    if (test <= 10000 && test % 1000 == 0) return true
    if (test <= 100000 && test % 10000 == 0) return true
    false
  }
}
