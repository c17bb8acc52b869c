/*
 * Pairs a dimension field with its data type; format is read from the field's column properties on
 * each call.
 */
package ambience.adhocreport.report.render.html.rowrec

import ambience.adhocreport.Model._
import com.alvator.coredata.Data._

final case class RecField(dimField: DimFieldBase,
                          dataType: Type) {
  def format: String = dimField.columnProperties.format
}
