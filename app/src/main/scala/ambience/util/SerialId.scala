package ambience
package util

import java.util.concurrent.ConcurrentHashMap
import collection.concurrent

/** A serial number generator. */
object SerialId {

  import scala.jdk.CollectionConverters._
  import monix.execution.atomic._

  private val serialMap: concurrent.Map[String, AtomicInt] =
    new ConcurrentHashMap[String, AtomicInt]().asScala

  /**
   *  Defines a family of serial ids by their common prefix. Returns an
   *  auto-incremented integer within the family suffixed to the prefix. The
   *  first id returned will have a suffix of zero ("0").
   */
  def next(prefix: String): String = {
    // Counters are never removed, so the map grows with each distinct prefix.
    val idx = serialMap.getOrElseUpdate(prefix, AtomicInt(0))
    // getAndIncrement returns the old value: "job" gives "job0", then "job1".
    s"${prefix}${idx.getAndIncrement()}"
  }
}
