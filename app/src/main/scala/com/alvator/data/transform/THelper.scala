/*
 * Fills template names from the caller's partial function first, then the transform environment;
 * names neither one defines reach the template as None.
 */
package com.alvator.data.transform

import com.alvator.arch.param.Template

object THelper {
  def substitute(t: Template, fn: PartialFunction[String, String], env: TransformEnv): String = {
    t.substitute((fn orElse envAt(env)).lift)
  }
  
  // looks names up in the environment, ignoring a leading "@"
  def envAt(env: TransformEnv): PartialFunction[String, String] = {
    new PartialFunction[String, String] {
      // stripPrefix removes only one leading "@", so "@@x" is looked up as "@x".
      def isDefinedAt(s: String): Boolean = env.isDefinedAt(s.stripPrefix("@"))
      def apply(s: String): String = env(s.stripPrefix("@"))
    }
  }
}
