/*
 * Upgrades a record document to version 3.0 by giving each document in its fields array a
 * constraint: the default string limits for string-typed fields and an empty document for every
 * other type.
 */
package ambience.recordeditor.manager.version

import com.alvator.coredata.{ Data => d }
import com.alvator.mongodb.BsonETL._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._

object Migration3 {

  val Version: String = "3.0"

  /** Constraint given to string-typed fields */
  val DefaultStringConstraint = BsonDocument(
    "charLengthMin" -> BsonInt32(0),
    "charLengthMax" -> BsonInt32(50),
    "regex"         -> BsonString("")
  )

  def apply(doc: Document): Document = {

    val updatedFields = doc.get[BsonValue]("fields") map { value =>
      val fields = value.asArray().toArray

      // Elements that are not documents are dropped from the rewritten array.
      val updatedFields = fields collect {
        case obj: BsonDocument =>
          val dataType   = obj.get("field").asDocument().get("dataType").asString().getValue
          val constraint = if (dataType == d.StringType.id) DefaultStringConstraint else BsonDocument()
          put(Document(obj), "constraint", constraint)
      }

      updatedFields.toList
    }

    // Without a fields entry, the result holds an empty fields list.
    doc.updated("fields", updatedFields.getOrElse(List()))
       .updated("version", BsonString(Version))
  }
}
