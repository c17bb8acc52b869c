/*
 * Sorts Either results into two lists: failure messages on the left and store results on the
 * right.
 */
package ambience.ie.importdata.store

import ambience.ie.importdata.StoreDataHandler

final case class Collector(left: List[String], right: List[StoreDataHandler.StoreResult]) {
  /**
   * Each result is prepended, so lists run newest-first: adding Left("a") then Left("b") gives
   * List("b", "a").
   */
  def +(e: Either[String, StoreDataHandler.StoreResult]): Collector = e match {
    case Left(s)   => copy(left = s :: left)
    case Right(ir) => copy(right = ir :: right)
  }
}
