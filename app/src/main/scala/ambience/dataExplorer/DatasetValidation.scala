/*
 * Validates one column by passing an empty validations record through a fixed chain of measure
 * steps, then one extra step picked by classifying the column's type. Invalid columns give None.
 * Columns of some types with few distinct values also get a count of how often each value occurs,
 * keyed by its string form.
 */
package ambience
package dataExplorer

import com.alvator.coredata.Data._
import dataExplorer.DataColumn.InvalidColumn
import dataExplorer.validate._

object DatasetValidation {
  val showUniqueLimit = 50

  /**
   * The drill-down map is empty when showUniqueValues rejects the column.
   */
  def validateColumn(column: DataColumn): Option[DataColumnValidations] = 
    validateColumnInner(column) map {
      case (valid, validations) => 
        DataColumnValidations(valid.field.name, validations, uniquenessDrillDown(valid).getOrElse(Map.empty))
    }

  /**
   * Each Measures call yields a step that updates the record, and the steps run in the order
   * written. The validated column is returned beside the record so the caller can drill down on
   * it.
   */
  def validateColumnInner(column: DataColumn) = column match {
    case InvalidColumn => None
    case col : DataColumn.ValidColumn => 
      (Some(DataColumnValidations.empty) map
      Measures.dt(col) map
      Measures.nulls(col) map
      Measures.unique(col) map
      Measures.count(col) map 
      Measures.maximumValue(col) map
      Measures.minimumValue(col)
    
       map TypeUtils.classify(col).additional(col)).map (col -> _)
  }

  /**
   * Values that render to the same string are counted together. For example, values shown as "a",
   * "a", "b" give a->2, b->1.
   */
  def uniquenessDrillDown(column: DataColumn.ValidColumn) = 
    Some(column)
      .filter(showUniqueValues)
      .map(_.values.map(DateConversions.extractString(column.field, _)))
      .map(_.groupBy(identity).view.mapValues(_.size).toMap)

  def showUniqueValues(col: DataColumn.ValidColumn) = 
    col.field.dataType match {
      // The check is on distinct raw values: 50 distinct passes, 51 gives no drill-down.
      case StringType => col.values.distinct.size <= showUniqueLimit
      case BooleanType => true
      case Int64Type => col.values.distinct.size <= showUniqueLimit
      case IsoLocalDateType => true
      case IsoLocalTimeType => true
      case TimestampType => true
      case _ => false
    }

}
