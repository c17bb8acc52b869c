/*
 * Wraps a name-to-Parameter map, where get returns None for an unknown name.
 */
package com.alvator.data3

final case class Parameters(values: Map[String, Parameter]) {
  def get(name: String): Option[Parameter] = values get name
}
