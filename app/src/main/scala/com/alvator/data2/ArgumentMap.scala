/*
 * Resolves parameter placeholders in template strings and keeps a name-keyed set of parameters.
 * Values come from a caller's ICallback, backed by a plain map or wrapping one, and fall back to
 * the legacy script environment. Template does the parsing and substitution. An ArgumentMap
 * instance stores Parameter objects by name, so a later one replaces an earlier one with the same
 * name, and it returns them sorted by name.
 */
package com.alvator.data2

import scala.collection.mutable.HashMap
import scala.jdk.CollectionConverters._

import com.alvator.arch.LoggingHelper
import com.alvator.arch.ScriptEnv
import com.alvator.arch.param.Template

object ArgumentMap extends LoggingHelper {
  trait ICallback {
    def getValue(name: String, `type`: String): String
  }

  class CallbackMap extends java.util.HashMap[String, String] with ICallback {
    def getValue(name: String,
                 typeName: String): String = get(name)
  }

  class MapWrapper(map: java.util.Map[String, String]) extends ICallback {
    def getValue(name: String,
                 typeName: String): String = map.get(name)
  }

  /**
   * The callback is tried first for each name, and the script environment is asked only when the
   * callback returns null.
   */
  def substitute(s: String, callback: ICallback): String =
    ScriptEnv.withLegacyScriptEnv { env =>
      Template(s).substitute(lookup(callback, env))
    }

  def hasParameters(s: String): Boolean = Template(s).hasParameters

  /**
   * With an empty map, only the script environment can supply values.
   */
  def getDefaultString(s: String): String =
    ScriptEnv.withLegacyScriptEnv { env =>
      Template(s).substitute(lookup(Map.empty[String, String], env))
    }

  def extractListofParameters(s: String): java.util.List[Parameter] = {
    val ret: java.util.List[Parameter] = new java.util.ArrayList[Parameter]
    // Null or empty input gives an empty list without parsing.
    if (s != null && s != "") {
      for (p <- Template(s).extractParameters) {
        ret.add(new Parameter(p.name, p.paramType, p.defaultValue))
      }
    }
    ret
  }

  class Callback(ic: ICallback) extends PartialFunction[String, String] {
    /**
     * A successful lookup calls getValue twice, once here and once in apply, and the type passed
     * is always "Unknown".
     */
    def isDefinedAt(s: String): Boolean = ic.getValue(s, "Unknown") != null

    def apply(s: String): String = ic.getValue(s, "Unknown")
  }

  // the environment is consulted with the name trimmed and without a leading '='
  private def lookup(callback: ICallback, env: ScriptEnv): String => Option[String] =
    (s: String) =>
      new Callback(callback).lift(s) orElse
        env.lift(s.trim.stripPrefix("="))

  private def lookup(map: Map[String, String], env: ScriptEnv): String => Option[String] =
    (s: String) => map.get(s) orElse (env lift s)
}

class ArgumentMap {
  private val parameters = new HashMap[String, Parameter]

  /**
   * Returns true only when at least one parameter was found. Names already present are
   * overwritten.
   */
  def extractParameters(s: String): Boolean = {
    if (s != null && s != "") {
      val ps = Template(s).extractParameters
      ps.foreach(p => parameters.put(p.name, new Parameter(p.name, p.paramType, p.defaultValue)))
      ps.nonEmpty
    }
    else false
  }

  def contains(name: String): Boolean = parameters.contains(name)

  def addParameter(p: Parameter): Unit = {
    parameters.put(p.getName, p)
  }

  def addParameters(ps: java.util.Collection[Parameter]): Unit = {
    for (p <- ps.asScala) {
      parameters.put(p.getName, p)
    }
  }

  def removeParameter(name: String): Unit = {
    parameters.remove(name)
  }

  def getParameters(): java.util.List[Parameter] = {
    val ret: java.util.List[Parameter] = new java.util.ArrayList[Parameter]
    // Entries named b and a come back as a, b, in a new list each call.
    for (x <- parameters.values.toArray.sortBy(_.getName)) {
      ret.add(x)
    }
    ret
  }

  def resetParameters(): Unit = {
    parameters.clear()
  }
}
