/*
 * Holds a context's string parameters in a mutable HashMap and answers lookups from it first, then
 * from a partial function for keys starting with "url:". Sub-contexts start blank and inherit only
 * the parent's "elx." parameters. A thread-safe flag records abort requests.
 */
package com.alvator.data2

import java.util.{Collections, Map => JMap}
import java.util.concurrent.atomic.AtomicBoolean

import scala.collection.mutable
import scala.util.control.NonFatal
import scala.jdk.CollectionConverters._

import com.alvator.arch.{LoggingHelper2, Path}
import com.alvator.data2.ArgumentMap.ICallback

/**
 *
 * A simple implementation of PushContext.
 * A DefaultPushContext, and all its sub-contexts, use a HashMap
 * underneath to store values.
 */
object DefaultPushContext {
  val URLPath = Path("/url")

}

class DefaultPushContext
  extends PushContext
          with ICallback
          with LoggingHelper2
{
  /**
   * Atomic, so an abort() on one thread is seen by isAborted() on another.
   */
  private val aborted = new AtomicBoolean(false)
  private val parameters = new mutable.HashMap[String,String]

  def abort(): Unit = aborted.set(true)

  def isAborted(): Boolean = aborted.get

  def throb(): Unit = { }

  /**
   * Explicit props are applied first, and parent "elx." entries fill only keys still missing, so
   * props win. Example: parent {elx.a=1, x=2} with props {elx.a=9} gives child {elx.a=9}. Null
   * props inherit "elx." keys alone.
   */
  def subContext(props: JMap[String, String]): PushContext = {
    val ret = newBlank()
    Option(props).foreach(ret.setParameters)
    val toAdd = parameters.filter(p => p._1.startsWith("elx.")
                   && !ret.parameters.contains(p._1))
    ret.parameters ++= toAdd
    ret
  }

  def getParameter(name: String): String = {
    // Stored parameters take precedence even for "url:" keys; anything else missing yields null.
    parameters.orElse(urlLookup()).applyOrElse(name, (_:String) => null)
  }

  override def getParameters: JMap[String, String] = {
  	// Read-only view over the live map, so later setParameter calls show through it.
  	Collections.unmodifiableMap(parameters.asJava : JMap[String, String])
  }

  def containsParameter(name: String): Boolean =
    // True for any "url:" name, even if unstored.
    parameters.orElse(urlLookup()).isDefinedAt(name)

  def getValue(name: String, `type`: String): String = getParameter(name)

  def setParameter(name: String, value: String): Unit = {
    parameters += (name -> value)
  }

  def setParameters(props: JMap[String, String]): Unit = {
    parameters ++= props.asScala
  }

  def resetParameters(): Unit = {
    parameters.clear()
  }

  def substitute(s: String): String = ArgumentMap.substitute(s, this)

  protected def newBlank(): DefaultPushContext = new DefaultPushContext

  //
  //  able to substitute a value from a URL
  //
  protected def urlLookup(): PartialFunction[String, String] = {
    case x if x.startsWith("url:") =>
      try {
        ???
      } catch {
        // Any non-fatal failure is logged and the lookup yields an empty string.
        case NonFatal(ex) =>
          log.warn("Use of url: substitution when no Authentication.domain")
          ""
      }
  }
}
