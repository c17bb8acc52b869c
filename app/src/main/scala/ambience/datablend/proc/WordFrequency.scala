/*
 * Counts how often words occur and turns counts into a rank in which frequent words score lower. A
 * word given an explicit rank uses that instead. The largest count, max, normalises ranks, and +
 * builds a new instance with the summed counts of two.
 */
package ambience
package datablend
package proc

import scala.collection.mutable.HashMap

class WordFrequency {

  private val countedRanking: HashMap[String, Int] = new HashMap[String, Int]
  private val explicitRanking: HashMap[String, Double] = new HashMap[String, Double]
  /**
   * Starts at 1, so ranking never divides by zero.
   */
  private var max = 1

  override def equals(obj: scala.Any): Boolean = {
    if (obj.isInstanceOf[WordFrequency]) {
      val wf = obj.asInstanceOf[WordFrequency]
      wf.countedRanking == countedRanking &&
      wf.explicitRanking == explicitRanking &&
      wf.max == max
    } else false
  }

  def descending(): List[(String, Int)] = {
    countedRanking.toList.sortWith((x, y) => {
      // Higher counts come first, and ties are broken alphabetically.
      if (x._2 != y._2) x._2 > y._2 else x._1 < y._1
    })
  }

  def add(word: String): Unit = countedRanking.get(word) match {
    case Some(count) =>
      countedRanking.put(word, count + 1)
      // Counts rise by one, so this keeps max equal to the largest count.
      if (max == count) max = count + 1
    case None =>
      countedRanking.put(word, 1)
  }

  def explicitRank(word: String, value: Double): Unit = {
    explicitRanking.+=((word, value))
  }

  def ranking(word: String): Double = explicitRanking.get(word) match {
    case Some(value) => value
    case None =>
      val count = countedRanking.getOrElse(word, 0)
      // With max 4, a count of 1 gives 0.75, and a count of 4 gives 0.0, which is clamped to 0.1.
      // An unseen word gives 1.0.
      math.max(0.1, 1.0 - count.toDouble / max.toDouble)
  }

  def topX(count: Int): Vector[(String, Int)] = {
    countedRanking.toVector.sortBy(_._2).reverse.take(count)
  }

  def reset(): Unit = {
    // Only counts are cleared; explicit ranks and max are kept.
    countedRanking.clear()
  }

  def +(wf: WordFrequency): WordFrequency = {
    // The result carries no explicit ranks.
    val ret = new WordFrequency
    val all = keys() ++ wf.keys()
    all.foreach(word => ret.set(word, get(word) + wf.get(word)))
    ret
  }

  protected def keys(): Set[String] = countedRanking.keySet.toSet
  protected final def get(word: String): Int = countedRanking.getOrElse(word, 0)
  protected final def set(word: String, count: Int): Unit = {
    countedRanking.+=((word, count))
    max = math.max(max, count)
  }

}
