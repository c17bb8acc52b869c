/*
 * Hands out sequential ids per prefix, such as "a0" then "a1", keeping a separate counter for each
 * prefix in a concurrent map.
 */
package ambience

import java.util.concurrent.ConcurrentHashMap

import monix.execution.atomic.AtomicInt

import scala.collection.concurrent.Map
import scala.jdk.CollectionConverters._

object SerialId {

  private val serialMap: Map[String, AtomicInt] = new ConcurrentHashMap[String, AtomicInt]().asScala

  def next(prefix: String): String = {
    val idx = serialMap.getOrElseUpdate(prefix, AtomicInt(0))
    s"$prefix${idx.getAndIncrement()}"
  }

}
