/*
 * Fills the CubeTable's tuple space from the dataset's records on construction and answers queued
 * cell requests by aggregating record measures directly. Each result is written into the cell's
 * element and cached back as a tuple. Each record's id map becomes a set of constraints, and each
 * of its measure entries becomes one tuple keyed by those constraints plus a measure-name
 * constraint.
 */
package ambience.dashboard.view.pivot

import com.alvator.coredata.Data
import com.alvator.pivot._
import io.circe.Json

class MyCubeTable(ts: TupleSpace, rows: List[Data.Field], cols: List[Data.Field],
  measures: List[Measure], options: CubeTableOptions)
  extends CubeTable(ts, rows, cols, measures, options) {

  // Runs once during construction, before any request is served.
  populateTupleSpace()
  
  def populateTupleSpace(): Unit = {
    // Lookup by field name; an id key with no matching row, column or measure field throws
    // NoSuchElementException.
    val fieldMap = (rows ++ cols ++ measures.map(_.field)).map(f => f.name -> f).toMap
    val data = ts.rangeHolder.dataset.data
    
    data.foreach { rec =>
      val cs = Constraints(
        rec.id.map { case (k, v) => Constraint(fieldMap(k), v) }.toList
      )

      val ms = rec.measures.map { case (k, v) => Constraint(Measure.Key(), Json.fromString(k)) -> v }
      
      ms.foreach { case (mc, v) => ts.addTuple(Tuple(cs + mc, v)) }
    }
  }
  
  override def requestTuples(queue: List[CubeTable.CellRequest]): Unit = {
    val data = ts.rangeHolder.dataset.data

    queue foreach { cr =>
      val builder = cr.cell.measure.operation.builder(cr.cell.measure.field)
      // Overall operations aggregate every record and ignore the request's constraints.
      if (cr.cell.measure.operation.isOverall) {
        data foreach { rec => builder.add(rec.measures) }
      }
      else {
        val chosen = data.filter(withConstraint(_, cr.constraints))
        chosen foreach { rec => builder.add(rec.measures) }
      }
      
      val json = builder.result()
      cr.cell.td.removeClass("cell-waiting")
      fillCell(cr.cell.td, json, cr.cell.measure)
      cr.cell.td.addClass("pivot-value-cell").attr("data-constraint", buildDataConstraint(cr))
      ts.addTuple(Tuple(cr.constraints + cr.cell.measure.constraint, json))
    }
  }

  def buildDataConstraint(cr: CubeTable.CellRequest): String = {
    val plain = Json.obj(cr.constraints.values.map(c => c.field.name -> c.value): _*).noSpaces
    // Escapes the characters that would break a double-quoted HTML attribute value.
    plain.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
  }

  def measureField(request: CubeTable.CellRequest): String = AggExt.stripUpToDot(request.cell.measure.field.name) + "_" + request.cell.measure.operation.opName
}
