package ambience.adhocreport.report.stream

import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

object ConsumerBuilder {
  /**
   * Compared against ConsumerInit.getName, so the spelling must match exactly.
   */
  val mongoDBConsumerFn:List[String] = "Median"::Nil

  def isSubValuePath(x: (BsonValue, BsonValue)): Boolean = x match {
    // True only when both values in the pair are equal.
    case (v1, v2) => v1 == v2
  }
  def buildValuePath(doc: Document, field: String): Option[BsonValue] = doc get field
  def selector = Document()
}
