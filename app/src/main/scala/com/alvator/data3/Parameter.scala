/*
 * Converts to and from com.alvator.arch.param.Parameter, copying dependencies between array and
 * list in both directions.
 */
package com.alvator.data3

object Parameter {
  def apply(p: com.alvator.arch.param.Parameter) :Parameter =
    Parameter(p.name, p.paramType, p.defaultValue, p.dependenciesArray.toList)
}

final case class Parameter (name: String, paramType: String, defaultValue: String, dependencies: List[String] = Nil) extends Comparable[Parameter] {
  def toV2: com.alvator.arch.param.Parameter = com.alvator.arch.param.Parameter(name, paramType, defaultValue, dependencies.toArray)

  /**
   * Orders by name only, so type, default and dependencies play no part in sorting.
   */
  def compareTo(other: Parameter): Int = name compareTo other.name
}
