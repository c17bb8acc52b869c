package com.alvator.pivot

import com.alvator.coredata.Data.{EmptyFieldProperties, Field, Unknown}
import com.alvator.coredata.JsonOrdering
import io.circe.Json

/**
 * One grouped record: `id` holds the values of the grouping fields, `measures` the accumulated values
 * named "<field>_<operation>" (e.g. "price_sum").
 */
final case class Record(id: Map[String, Json], measures: Map[String, Json])

trait Dataset {
  def data: Seq[Record]
}

/** Supplies the values (ranges) of each dimension field. */
trait RangeHolder {
  def dataset: Dataset
  def getRange(key: Field): Set[Json]
  def getRangeSorted(key: Field): List[Json]
}

final case class Constraint(field: Field, value: Json)

final case class Constraints(values: List[Constraint]) {
  def +(c: Constraint): Constraints = Constraints(values.filterNot(_.field == c.field) :+ c)
  def ++(cs: Constraints): Constraints = cs.values.foldLeft(this)(_ + _)
}

object Constraints {
  val Empty: Constraints = Constraints(Nil)
}

final case class Tuple(constraints: Constraints, value: Json)

/** Values addressed by a set of constraints; the order of the constraints does not matter. */
class TupleSpace(val rangeHolder: RangeHolder) {
  private val tuples = scala.collection.mutable.HashMap.empty[Set[Constraint], Json]

  def addTuple(t: Tuple): Unit = tuples += t.constraints.values.toSet -> t.value

  def get(cs: Constraints): Option[Json] = tuples.get(cs.values.toSet)
}

sealed abstract class Alignment(val className: String)

object Alignment {
  case object Left   extends Alignment("cell-left")
  case object Center extends Alignment("cell-center")
  case object Right  extends Alignment("cell-right")

  /** Unknown names align left. */
  def fromString(s: String): Alignment = s.trim.toLowerCase match {
    case "right"  => Right
    case "center" => Center
    case _        => Left
  }
}

/** Combines the per-record accumulated values of one measure into the value of a cell. */
trait MeasureBuilder {
  def add(measures: Map[String, Json]): Unit
  def result(): Json
}

/**
 * An aggregation of a measure. `opName` names the accumulated value each record carries
 * ("<field>_<opName>"). An overall operation takes every record, whatever the cell's constraints.
 */
abstract class Operation(val opName: String) {
  def isOverall: Boolean = false
  def builder(field: Field): MeasureBuilder
}

object Operation {

  /** Last part of a dotted field name, as the accumulated value names use it. */
  def baseName(field: Field): String = field.name.split('.').lastOption.getOrElse(field.name)

  def number(json: Json): Option[BigDecimal] = json.fold(
    None, _ => None, n => n.toBigDecimal, s => scala.util.Try(BigDecimal(s)).toOption, _ => None,
    obj => obj("$numberDecimal").flatMap(_.asString).flatMap(s => scala.util.Try(BigDecimal(s)).toOption))

  def toJson(n: BigDecimal): Json =
    if (n.isValidLong) Json.fromLong(n.toLong) else Json.fromBigDecimal(n)

  private class SumBuilder(key: String) extends MeasureBuilder {
    private var total: Option[BigDecimal] = None
    def add(measures: Map[String, Json]): Unit =
      measures.get(key).flatMap(number).foreach(n => total = Some(total.getOrElse(BigDecimal(0)) + n))
    def result(): Json = total.map(toJson).getOrElse(Json.Null)
  }

  private class PickBuilder(key: String, keepNew: (Json, Json) => Boolean) extends MeasureBuilder {
    private var best: Option[Json] = None
    def add(measures: Map[String, Json]): Unit =
      measures.get(key).filterNot(_.isNull).foreach { v =>
        if (best.forall(b => keepNew(v, b))) best = Some(v)
      }
    def result(): Json = best.getOrElse(Json.Null)
  }

  object Count extends Operation("count") {
    def builder(field: Field): MeasureBuilder = new SumBuilder(s"${baseName(field)}_count")
  }

  object Sum extends Operation("sum") {
    def builder(field: Field): MeasureBuilder = new SumBuilder(s"${baseName(field)}_sum")
  }

  object Min extends Operation("min") {
    def builder(field: Field): MeasureBuilder =
      new PickBuilder(s"${baseName(field)}_min", (v, b) => JsonOrdering.lt(v, b))
  }

  object Max extends Operation("max") {
    def builder(field: Field): MeasureBuilder =
      new PickBuilder(s"${baseName(field)}_max", (v, b) => JsonOrdering.gt(v, b))
  }

  /** The average of a group is its total sum over its total count. */
  object Average extends Operation("average") {
    def builder(field: Field): MeasureBuilder = new MeasureBuilder {
      private val sum   = new SumBuilder(s"${baseName(field)}_sum")
      private val count = new SumBuilder(s"${baseName(field)}_count")
      def add(measures: Map[String, Json]): Unit = { sum.add(measures); count.add(measures) }
      def result(): Json =
        (number(sum.result()), number(count.result())) match {
          case (Some(s), Some(c)) if c != 0 => Json.fromBigDecimal(s / c)
          case _                            => Json.Null
        }
    }
  }

  /** An operation that no accumulator serves; its cells stay empty. */
  final class Unsupported(name: String) extends Operation(name) {
    def builder(field: Field): MeasureBuilder = new MeasureBuilder {
      def add(measures: Map[String, Json]): Unit = ()
      def result(): Json = Json.Null
    }
  }

  val all: List[Operation] = List(Count, Sum, Min, Max, Average)

  def newInstance(name: String): Operation =
    all.find(_.opName == name.trim.toLowerCase).getOrElse(new Unsupported(name))
}

/**
 * A value shown in the pivot: `field` aggregated by `operation`, formatted by `format`. `json` is the
 * measure's own description, written on each value cell for the exports.
 */
final case class Measure(
  field: Field,
  operation: Operation,
  alignment: Alignment,
  label: Option[String],
  format: Json => String,
  calculation: String,
  json: Option[Json]
) {
  /** Name of the accumulated value this measure reads, e.g. "price_sum". */
  val key: String = s"${Operation.baseName(field)}_${operation.opName}"

  val constraint: Constraint = Constraint(Measure.Key(), Json.fromString(key))

  def displayLabel: String = label.getOrElse(s"${field.name} (${operation.opName})")
}

object Measure {
  private val KeyField = Field("$measure", Unknown, EmptyFieldProperties())

  /** The pseudo field whose constraint tells the measures of one cell apart. */
  def Key(): Field = KeyField
}
