/*
 * Holds the inputs needed to build a report's consumers. Group names and dimension fields are also
 * kept in a second form in which the Id field is replaced by OriginalId.
 */
package ambience.adhocreport.report.stream

import ambience.adhocreport.Model._
import ambience.adhocreport.Util._
import org.mongodb.scala.bson.collection.immutable.Document

case class ConsumerBuildContext(indexManager: IndexManager,
                                selectors: List[Document],
                                groupNames: List[String],
                                dimFields: List[DimField],
                                cltnName: String,
                                layoutType: LayoutType,
                                sortFieldMap: Map[FieldName, FieldName],
                                derivatives: List[Derivative]){

  /**
   * Computed once at construction; ConsumerBuilder groups by these, while its sort-field lookup
   * still uses the raw groupNames.
   */
  val groupNamesIdHandled = handleId(groupNames)
  /**
   * A field named Id is renamed OriginalId, and all other fields pass unchanged.
   */
  val dimFieldsIdHandled  = dimFields.map(f => if (f.name.value == Id) f.copy(name = FieldName(OriginalId)) else f)

}
