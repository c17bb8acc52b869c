/*
 * Chooses which page indices to load next, at most seven per call and never one already loaded.
 * calcAvailable reserves the first and last pages when unloaded and lists the rest; getPagesToLoad
 * then spends the remaining budget from the start, the end, or outward around the requested page,
 * returning a sorted list.
 */
package ambience
package ocr

import scala.collection.mutable.ListBuffer

object PageLoadCalculator {
  final case class AvailableResult(batchCount: Int, available: List[Int], firstLast: List[Int])

  val PageBatchCount: Int = 7

  val first: PageIdx = PageIdx(0)

  def getPagesToLoad(pageCount: Int, pageIdx: PageIdx, existing: List[PageIdx]): List[Int] = {
    val last = PageIdx(pageCount - 1)

    if (pageIdx == first) getPagesForFirstLast(pageCount, existing, false)
    else if (pageIdx == last) getPagesForFirstLast(pageCount, existing, true)
    else getPages(pageCount, pageIdx, existing).sorted
  }

  /**
   * Opening at the first page fills from the lowest unloaded indices; opening at the last page
   * fills from the highest.
   */
  private def getPagesForFirstLast(pageCount: Int, existing: List[PageIdx], isLast: Boolean): List[Int] = {
    val availableResult = calcAvailable(pageCount, existing)

    (availableResult.firstLast ++
      (if (isLast) availableResult.available.takeRight(availableResult.batchCount)
      else availableResult.available.take(availableResult.batchCount))
      ).sorted
  }

  private def getPages(pageCount: Int, pageIdx: PageIdx, existing: List[PageIdx]): List[Int] = {
    val availableResult = calcAvailable(pageCount, existing)

    // Example: 20 pages, none loaded, pageIdx 10: l is 1..10 and r is 11..18, so run picks 10, 11,
    // 9, 12, 8, and adding 0 and 19 gives 0, 8..12, 19.
    val (l, r) = availableResult.available.partition(_ <= pageIdx.value)
    val list = l.reverse ++ r.reverse

    // alternates between pages before and after pageIdx by reversing the remainder each step
    def run(remaining: Int, available: List[Int], result: List[Int]): List[Int] =
      if (remaining == 0) result
      else available match {
        case Nil     => result
        case x :: xs => run(remaining - 1, xs.reverse, result ++ List(x))
      }

    (availableResult.firstLast ++ run(availableResult.batchCount, list, Nil)).sorted
  }

  private def calcAvailable(pageCount: Int, existing: List[PageIdx]): AvailableResult = {
    val batch        = Math.min(pageCount, PageBatchCount)
    val existingIdxs = existing.map(_.value)
    // The budget left after reserving first and last: 20 pages with none loaded gives 7 minus 2,
    // so 5.
    var batchCount   = batch
    val last         = PageIdx(pageCount - 1)
    val buf          = new ListBuffer[Int]
    var from         = 0
    var to           = pageCount

    if (!existing.contains(first)) {
      buf.append(first.value)
      batchCount -= 1
      from = 1
    }

    // The check against first keeps a one-page document from counting page 0 twice.
    if (!existing.contains(last) && last != first) {
      buf.append(last.value)
      batchCount -= 1
      to -= 1
    }

    val available: List[Int] = (from until to).toList.filterNot(existingIdxs.contains)

    AvailableResult(batchCount, available, buf.toList)
  }

}
