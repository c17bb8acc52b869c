/*
 * Computes percentiles by linear interpolation over a sorted copy of the input, with a helper that
 * collects a whole stream before answering.
 */
package ambience.etl.data.summaryOps

import monix.reactive.Observable

case class Percentile(seq: Seq[Double]) {
  /**
   * Total ordering sorts NaN after every other value.
   */
  implicit val order: Ordering.Double.TotalOrdering.type = Ordering.Double.TotalOrdering
  val sorted: Seq[Double] = seq.sorted

  // Interpolated method
  def get(pc: Int): Option[Double] = if(sorted.isEmpty) {
    None
  } else if(sorted.length == 1)
    sorted.headOption
  else {
    // x is a 1-based rank. For [10,20,30,40] and pc 50, x is 2.5, so the result is 20 + 0.5 * (30
    // - 20) = 25. A pc of 100 gives x = 4, which returns the last element.
    val x = pc.toDouble / 100 * (sorted.length - 1) + 1
    val xi: Int = x.toInt
    val xo = x - xi
    if (xi >= sorted.length)
      sorted.lastOption
    else
      Some(sorted(xi - 1) + xo * (sorted(xi) - sorted(xi - 1)))
  }

  def lowerQuartile(): Option[Double] = get(25)
  def median(): Option[Double] = get(50)
  def upperQuartile(): Option[Double] = get(75)
}

object Percentile {
  def run(pc: Int, values: Observable[Double]): Observable[Option[Double]] = {
    Observable.fromTask(values.toListL.map(list => Percentile(list).get(pc)))
  }
}
