/*
 * Holds a fixed map of string parameters with an abort flag that any thread can set and read
 * through an AtomicBoolean; lookups read the map directly, and throb does nothing.
 */
package com.alvator.data3

import com.alvator.arch.LoggingHelper2

import java.util.concurrent.atomic.AtomicBoolean

object DefaultPushContext {
  val empty = DefaultPushContext(Map.empty)
}

final case class DefaultPushContext(parameters: Map[String, String])
  extends PushContext
  with LoggingHelper2 {
  private val aborted = new AtomicBoolean(false)

  override def abort(): Unit = {
    aborted.set(true)
  }

  override def isAborted: Boolean = aborted.get()

  override def throb(): Unit = {
  }

  override def apply(key: String): String = get(key) getOrElse ""

  /**
   * Extras win on duplicate keys, and the new context gets its own unset abort flag, so an earlier
   * abort is not carried over.
   */
  override def subContext(extras: Map[String, String]): PushContext = DefaultPushContext(parameters ++ extras)

  override def isDefinedAt(name: String): Boolean = parameters.contains(name)

  override def get(name: String): Option[String] = parameters.get(name)

  override def contains(name: String): Boolean = parameters.contains(name)

  override def substitute(s: String): String = ArgumentMap.substitute(s, this)
}
