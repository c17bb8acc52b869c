/*
 * Lets a PushContext act as a PartialFunction from parameter name to value, defined only for names
 * the context contains.
 */
package com.alvator.data

import scala.language.implicitConversions

import com.alvator.data2.PushContext

object RichPushContext {
  implicit def cxt2Rich(cxt: PushContext): PartialFunction[String, String] = new RichPushContext(cxt)
}

class RichPushContext(cxt: PushContext) extends PartialFunction[String, String] {
  def isDefinedAt(s: String) = cxt.containsParameter(s)
  def apply(s: String) = cxt.getParameter(s)
}
