package ambience
package datablend
package proc

import scala.collection.mutable.ArrayBuffer
import Model.Desc

/** Sampling algorithm. */
object Sampler {

  /** Keeps samplePercent of source by taking the leading items of each chunk. */
  def sample(source: Array[Desc], samplePercent: Int): Array[Desc] =
    if (samplePercent <= 0) new Array[Desc](0)
    else if (samplePercent >= 100) source
    else {
      val ret = ArrayBuffer[Desc]()
      // Reducing the ratio keeps chunks small: 30 percent gives gcd 10, so 3 of every 10.
      val divisor = gcd(samplePercent, 100)
      val take = samplePercent / divisor
      val chunk = 100 / divisor
      val it = source.iterator.grouped(chunk)
      // A short final chunk still gives up to take leading items.
      while (it.hasNext) ret ++= it.next().take(take)
      ret.toArray
    }

  /** Calculate greatest common divisor. */
  private def gcd(a: Int, b: Int): Int = if(b == 0) a else gcd(b, a % b)
}
