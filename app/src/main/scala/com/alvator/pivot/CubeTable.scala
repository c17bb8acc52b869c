package com.alvator.pivot

import com.alvator.coredata.Data
import com.alvator.vdom.mutable.{VElement, VText}
import io.circe.Json

import scala.collection.mutable.ListBuffer

/**
 * The cube behind a pivot table: row and column fields, measures and the tuple space holding the
 * values. Value cells are asked for with `requestCell`; the ones the tuple space lacks are queued and
 * handed to `requestTuples` by `flush`.
 */
class CubeTable(
  val tupleSpace: TupleSpace,
  val rowFields: List[Data.Field],
  val columnFields: List[Data.Field],
  val cubeMeasures: List[Measure],
  val tableOptions: CubeTableOptions
) {
  import CubeTable._

  private val queue = ListBuffer.empty[CellRequest]

  def requestCell(td: VElement, measure: Measure, constraints: Constraints): Unit =
    if (ratioOf(measure).isDefined) fillCell(td, ratio(measure, constraints), measure)
    else tupleSpace.get(constraints + measure.constraint) match {
      case Some(json) => fillCell(td, json, measure)
      case None =>
        td.addClass("cell-waiting")
        queue += CellRequest(Cell(td, measure), constraints)
    }

  /**
   * The fields whose constraints a ratio measure keeps for its denominator: "%Column" shows a value
   * as its share of the column's total, "%Row" as its share of the row's total.
   */
  def ratioOf(measure: Measure): Option[List[Data.Field]] = measure.calculation match {
    case "%Column" => Some(columnFields)
    case "%Row"    => Some(rowFields)
    case _         => None
  }

  def ratio(measure: Measure, constraints: Constraints): Json = {
    val keep  = ratioOf(measure).getOrElse(Nil)
    val total = value(measure, Constraints(constraints.values.filter(c => keep.contains(c.field))))
    (Operation.number(value(measure, constraints)), Operation.number(total)) match {
      case (Some(v), Some(t)) if t != 0 => Json.fromBigDecimal(v / t)
      case _                            => Json.Null
    }
  }

  /** A cell's value: from the tuple space, else computed over the records in the cell. */
  def value(measure: Measure, constraints: Constraints): Json =
    tupleSpace.get(constraints + measure.constraint).getOrElse {
      val builder = measure.operation.builder(measure.field)
      tupleSpace.rangeHolder.dataset.data.filter(withConstraint(_, constraints)).foreach(rec => builder.add(rec.measures))
      builder.result()
    }

  def flush(): Unit = {
    val pending = queue.toList
    queue.clear()
    if (pending.nonEmpty) requestTuples(pending)
  }

  /** Computes the queued cells; without data behind the cube they stay empty. */
  def requestTuples(queue: List[CellRequest]): Unit =
    queue foreach { cr =>
      cr.cell.td.removeClass("cell-waiting")
      fillCell(cr.cell.td, Json.Null, cr.cell.measure)
    }

  /** A record lies in a cell when each of the cell's field constraints holds its value. */
  def withConstraint(rec: Record, constraints: Constraints): Boolean =
    constraints.values.forall(c => c.field == Measure.Key() || rec.id.get(c.field.name).contains(c.value))

  def fillCell(td: VElement, json: Json, measure: Measure): Unit = {
    td.addClass(measure.alignment.className)
    Operation.number(json).foreach(n => td.attr("data-value", n.toString))
    measure.json.foreach(j => td.attr("elx-format", j.noSpaces))
    td.append(VText(measure.format(json)))
  }

  /** The values of a dimension below the given constraints, in the range's order. */
  def children(field: Data.Field, above: Constraints, enforceHierarchy: Boolean): List[Json] = {
    val range = tupleSpace.rangeHolder.getRangeSorted(field)
    if (!enforceHierarchy || above.values.isEmpty) range
    else {
      val present = tupleSpace.rangeHolder.dataset.data
        .filter(withConstraint(_, above))
        .flatMap(_.id.get(field.name))
        .toSet
      range.filter(present.contains)
    }
  }
}

object CubeTable {
  final case class Cell(td: VElement, measure: Measure)
  final case class CellRequest(cell: Cell, constraints: Constraints)
}
