/*
 * Parses a string with Template to expose its parameters as a name-keyed map or a list, to test
 * for parameters, or to fill them in. Substitution looks each name up in a caller-supplied source
 * first, then in the legacy script environment. Each call parses the string again.
 */
package com.alvator.data3

import com.alvator.arch._
import com.alvator.arch.param.Template

final class ArgumentMap(parameters: Map[String, Parameter]) {
  def contains(name: String) = parameters.contains(name)
  def get(name: String) = parameters.get(name)
}

object ArgumentMap extends LoggingHelper {
  type ICallback = PartialFunction[String, String]

  def apply(s: String): ArgumentMap = {
    val t = Template(s)
    // If two parameters share a name, toMap keeps the last one.
    new ArgumentMap(t.extractParameters.map(p => p.name -> new Parameter(p.name, p.paramType, p.defaultValue)).toMap)
  }

  def substitute(s: String, callback: ICallback): String = ScriptEnv.withLegacyScriptEnv { env =>
    val t = Template(s)
    t.substitute(lookup(callback, env))
  }

  def hasParameters(s: String): Boolean = {
    val t = Template(s)
    t.hasParameters
  }

  def getDefaultString(s: String): String = ScriptEnv.withLegacyScriptEnv { env =>
    val t = Template(s)
    // With an empty map, only script-environment values resolve names.
    t.substitute(lookup(Map.empty, env))
  }

  def extractListofParameters(s: String): List[Parameter] = {
    val t = Template(s)
    t.extractParameters
      .map(p => Parameter(p))
      .toList
  }

  /**
   * Lifting the callback turns names it does not handle into None, so lookup falls through to env.
   */
  private def lookup(callback: ICallback, env: ScriptEnv): String => Option[String] = { (s: String) =>
    callback
      .lift(s)
      .orElse(env.lift(s))
  }

  private def lookup(map: Map[String, String], env: ScriptEnv): String => Option[String] = { (s: String) =>
    map
      .get(s)
      .orElse(env.lift(s))
  }
}
