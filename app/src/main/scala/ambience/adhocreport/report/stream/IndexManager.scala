/*
 * Mutable counter where getNext increments first, so the default -1 yields 0 first.
 */
package ambience.adhocreport.report.stream

class IndexManager(init: Int = -1) {
  private var curr: Int = init

  def getNext: Int = {
    curr += 1
    curr
  }

  def reset(): Unit = curr = -1

  def getCurrent: Int = curr

  def skipIdx(skip: Int = 1): Unit = curr += skip
}
