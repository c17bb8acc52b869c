package com.alvator.arch.param

/**
 * The parameters a piece of work asks for, one per name in the order first met; a later parameter
 * of the same name replaces the earlier one.
 */
final case class ParameterSet(parameters: List[Parameter]) {
  def +(other: ParameterSet): ParameterSet =
    other.parameters.foldLeft(this)(_ + _)

  def +(p: Parameter): ParameterSet = {
    val idx = parameters.indexWhere(_.name == p.name)
    if (idx < 0) ParameterSet(parameters :+ p) else ParameterSet(parameters.updated(idx, p))
  }
}

object ParameterSet {
  val Empty: ParameterSet = ParameterSet(Nil)
}
