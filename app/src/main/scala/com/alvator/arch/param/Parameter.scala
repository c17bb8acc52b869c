package com.alvator.arch.param

/**
 * A parameter found in a template: ${name#type#default}, or ${name<dep1,dep2>#type#default} with
 * the names of the parameters it depends on.
 */
final case class Parameter(name: String, paramType: String, defaultValue: String, dependencies: List[String] = Nil) {
  def dependenciesArray: Array[String] = dependencies.toArray
}

object Parameter {
  def apply(name: String, paramType: String, defaultValue: String, dependencies: Array[String]): Parameter =
    Parameter(name, paramType, defaultValue, Option(dependencies).map(_.toList).getOrElse(Nil))
}
