/*
 * Stores ordered name-value parameters, answering lookups by name with one value or all values.
 */
package com.alvator.gravity

import com.alvator.gravity.GravityParameters.Parameter

object GravityParameters {
  final case class Parameter(name: String, value: String)
}

final case class GravityParameters (
  items: List[Parameter],
) {
  /**
   * On duplicate names toMap keeps the last value; getAll returns every one in order.
   */
  lazy val map: Map[String, String] = items.map(item => item.name -> item.value).toMap
  def get(name: String): Option[String] = map.get(name)
  def getAll(name: String): List[String] = items.filter(_.name == name).map(_.value)
}
