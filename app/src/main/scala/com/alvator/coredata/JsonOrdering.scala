/*
 * Gives circe Json values a total order for sorting: values are ranked by kind first, and only two
 * values of the same kind are compared by content, arrays recursively through compare itself.
 */
package com.alvator.coredata

import io.circe.Json

/**
 * Orders JSON values: null first, then booleans, numbers (by value), strings, arrays (element by
 * element), objects (by their text).
 */
object JsonOrdering extends Ordering[Json] {
  private def rank(j: Json): Int =
    // fold's handlers run in the order null, boolean, number, string, array, object, so the ranks
    // are 0 to 5 in that order.
    j.fold(0, _ => 1, _ => 2, _ => 3, _ => 4, _ => 5)

  def compare(a: Json, b: Json): Int = {
    val byRank = Integer.compare(rank(a), rank(b))
    if (byRank != 0) byRank
    else rank(a) match {
      case 1 => java.lang.Boolean.compare(a.asBoolean.get, b.asBoolean.get)
      case 2 => a.asNumber.get.toBigDecimal.getOrElse(BigDecimal(a.asNumber.get.toDouble))
                 .compare(b.asNumber.get.toBigDecimal.getOrElse(BigDecimal(b.asNumber.get.toDouble)))
      case 3 => a.asString.get.compareTo(b.asString.get)
      case 4 =>
        val (xs, ys) = (a.asArray.get, b.asArray.get)
        // Example: [1,2] against [1,3] gives -1 at the second pair; [1] against [1,2] has no
        // differing pair, so the shorter array comes first.
        xs.zip(ys).iterator.map { case (x, y) => compare(x, y) }.find(_ != 0)
          .getOrElse(Integer.compare(xs.size, ys.size))
      case 5 => a.noSpaces.compareTo(b.noSpaces)
      case _ => 0
    }
  }
}
