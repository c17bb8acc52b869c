package com.alvator.arch

import com.alvator.js.{JavaScriptEngine, ScriptException}

/**
 * Answers names a template could not resolve otherwise by evaluating them as JavaScript. A name is
 * defined when its script gives a value; one that fails or gives null/undefined is not.
 */
trait ScriptEnv extends PartialFunction[String, String]

object ScriptEnv extends LoggingHelper {

  /**
   * Runs fn with the thread's legacy JavaScript engine, in a scope of its own pushed for the call.
   */
  def withLegacyScriptEnv[T](fn: ScriptEnv => T): T = {
    val engine = JavaScriptEngine.getInstance()
    engine.pushScope()
    try fn(new LegacyScriptEnv(engine))
    finally engine.popScope()
  }

  private class LegacyScriptEnv(engine: JavaScriptEngine) extends ScriptEnv {
    private def evaluate(name: String): Option[String] =
      if (name == null || name.trim.isEmpty) None
      else
        try {
          engine.evaluate("PushContext", name) match {
            case null => None
            case _: org.mozilla.javascript.Undefined => None
            case v => Some(String.valueOf(v))
          }
        } catch {
          case ex: ScriptException =>
            log.debug(s"Script error in $name: $ex")
            None
        }

    def isDefinedAt(name: String): Boolean = evaluate(name).isDefined

    def apply(name: String): String = evaluate(name).getOrElse(throw new MatchError(name))

    override def applyOrElse[A1 <: String, B1 >: String](name: A1, default: A1 => B1): B1 =
      evaluate(name).getOrElse(default(name))
  }
}
