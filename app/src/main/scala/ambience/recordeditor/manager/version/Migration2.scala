/*
 * Upgrades a stored record document to version 2.0. A document that already has lastModifiedOption
 * only gets its version set; otherwise it also gains an empty lastModifiedOption and a rewritten
 * fields array in which each field lacking a path takes its name as path.
 */
package ambience.recordeditor.manager.version

import com.alvator.mongodb.BsonETL._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray => ScalaBsonArray, _}

object Migration2 {

  val Version: String = "2.0"

  val LastModifiedOption = Document(
      "lastModified"       -> BsonString(""),
      "lastModifiedBy"     -> BsonString(""),
      "lastModifiedByName" -> BsonString("")
    )

  def apply(doc: Document): Document = {
    // Whether lastModifiedOption is present decides whether the fields rewrite runs at all.
    get(doc, "lastModifiedOption") match {
      case Some(_) =>
        doc.updated(
            "version"            -> BsonString(Version)
          )

      case None =>
        val updatedFields = updateFields(doc)
        doc.updated(
            "lastModifiedOption" -> LastModifiedOption,
            "version"            -> BsonString(Version),
            "fields"             -> updatedFields
          )
    }
  }

  def updateFields(doc: Document) = {
    get(doc, "fields") map { value =>
      val fields = value.asArray().toArray collect { case v: BsonDocument => v }

      // Fields without a path get their name as path
      val updatedFields = fields map { (obj: BsonDocument) =>
        val field       = obj.get("field").asDocument()
        // Only an absent key counts here, since get then yields null; a path holding a BSON null
        // value is kept as it is.
        val pathIsNull  = Option(field.get("path")).isEmpty

        if (pathIsNull) {
          val name = field.get("name")
          val updatedField = put(Document(field), "path", name)
          obj.append("field", updatedField.toBsonDocument)
        } else {
          obj
        }
      }

      ScalaBsonArray.fromIterable(updatedFields)
    }
  }
}
