/*
 * Keeps a process-wide set of registered names and, for keys starting with i18n:, passes the key
 * joined with every registered name to I18N.lookup.
 */
package ambience.etl

import com.alvator.webserver.I18N

import scala.collection.mutable

object I18NRegistry {
  private val registry = mutable.HashSet[String]()

  def lookup(acceptLanguage: I18N.Language): PartialFunction[String, String] = {
    case str if str.startsWith("i18n:") => I18N.lookup(acceptLanguage)(str + "," + registry.mkString(","))
  }

  def add(name: String): Unit = registry += name

  def getNames(): Set[String] = registry.toSet
}
