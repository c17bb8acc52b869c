/*
 * Represents a column as either a field with its collected BSON values or an invalid marker; the
 * apply factory always builds the valid case.
 */
package ambience
package dataExplorer

import com.alvator.coredata.Data.Field
import org.mongodb.scala.bson.BsonValue

sealed trait DataColumn extends Product with Serializable

object DataColumn {
  def apply(field: Field, values: List[BsonValue] = List.empty): DataColumn =
    ValidColumn(field, values)

  case class ValidColumn(field: Field, values: List[BsonValue] = List.empty) extends DataColumn {
    /**
     * Appends at the end, so values keep their insertion order.
     */
    def + (value: BsonValue): DataColumn = this.copy(values = this.values ++ List(value))
  }

  case object InvalidColumn extends DataColumn
}
