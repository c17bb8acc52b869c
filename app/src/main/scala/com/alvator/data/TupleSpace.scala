/*
 * Keeps aggregate measures in memory, keyed by Tuple, a set of field constraints; each tuple maps
 * a Measure (an operation on a field) to its Value. put adds or replaces one measure, and get
 * reads it back. Average is never stored: get derives it from the stored Sum and Count of the same
 * field.
 */
package com.alvator.data

import scala.collection.mutable

import TupleSpace._

object TupleSpace {
  sealed trait Op
  object Count extends Op
  object Sum extends Op
  object Min extends Op
  object Max extends Op
  object Average extends Op

  case class Measure (
    op: Op,
    field: String
  )

  case class Tuple(
    constraints: Map[String, Value]
  ) {
    val size = constraints.size
    def keys() = constraints.keySet
    /**
     * On a key present in both tuples, the value from d wins.
     */
    def + (d: Tuple) = Tuple(constraints ++ d.constraints)
    def + (pair: (String, Value)) = Tuple(constraints + pair)
  }

  val Root = Tuple(Map.empty[String, Value])
}

class TupleSpace {
  private val data = mutable.HashMap.empty[Tuple, Map[Measure, Value]]

  def put(t: Tuple, key: Measure, value: Value): Unit = {
    // Averages are rejected here because get always computes them instead.
    require(key.op != Average)

    data.get(t) match {
      // Putting a measure that already exists replaces its value.
      case Some(map) => data += t -> (map + (key -> value))
      case None      => data += t -> Map(key -> value)
    }
  }

  def get(t: Tuple, key: Measure): Option[Value] = {
    def numeric(values: Map[Measure, Value], m: Measure): Option[Double] =
      values.get(m).flatMap {
        case LongValue(lv)    => Some(lv.toDouble)
        case DoubleValue(dv)  => Some(dv)
        case DecimalValue(dv) => Some(dv.doubleValue)
        case _                => None
      }

    // Average is not stored; it is derived from the Sum and Count of the same field
    if (key.op == Average)
      data.get(t).flatMap(values =>
        for {
          sum   <- numeric(values, key.copy(op = Sum))
          count <- numeric(values, key.copy(op = Count))
        }
        yield DoubleValue(sum / count))
    else
      data.get(t).flatMap(values => values.get(key))
  }

  def getMap(t: Tuple): Option[Map[Measure, Value]] = data.get(t)

  def getKeys(t: Tuple): Set[Measure] = 
    data.get(t).map(values => values.keySet).getOrElse(Set.empty)
}
