package ambience.etl

import scala.annotation.targetName

import ambience.bson.BsonETL
import org.bson.BsonBoolean

package object booleanops {

  /** The boolean a field holds; None when it is missing or holds another type. */
  def readBooleanOp(doc: ETLRecord, field: String): Option[Boolean] =
    BsonETL.get(doc, field) match {
      case Some(b: BsonBoolean) => Some(b.getValue)
      case _                    => None
    }

  @targetName("readBooleanOpOf")
  def readBooleanOp(doc: ETLRecord)(field: String): Option[Boolean] =
    readBooleanOp(doc, field)
}
