/*
 * Upgrades a stored record-editor document to version 5.0. apply sends each field document through
 * handleField, which reads the field's data type, adds a type-specific constraint, fills a null
 * format, and then writes the fields back with the new version.
 */
package ambience
package recordeditor
package manager
package version

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.coredata.Data

object Migration5 {
  val Version = "5.0"

  def apply(doc: Document): Document = {
    val fieldDocsOpt = doc.get("fields") map {
      // Array elements that are not documents are dropped, so the rewritten array holds only field
      // documents.
      _.asArray.toArray collect { case (doc: BsonDocument) => doc}
    }
    val updatedFields = fieldDocsOpt map {
      fieldDocs => fieldDocs.map(handleField).toList
    } getOrElse Nil

    // A document without "fields" still gets an empty fields list along with the version.
    doc.updated("fields", updatedFields).updated("version", BsonString(Version))
  }

  def handleField(fieldDoc: BsonDocument) = {
    val dataType = Data.fromId(getDataType(fieldDoc))
    val fieldDoc2 = handleConstraint(fieldDoc, dataType)
    handleFormat(fieldDoc2, dataType)
  }

  def getDataType(fieldDoc: BsonDocument): String =
    fieldDoc.get("field").asDocument.get("dataType").asString.getValue

  /**
   * Boolean fields get multiRowEdit true and string fields a 50-character limit; other types pass
   * through unchanged.
   */
  def handleConstraint(fieldDoc: BsonDocument, dataType: Data.Type): BsonDocument =
    dataType match {
      case Data.BooleanType =>
        fieldDoc.append("constraint", BsonDocument("multiRowEdit" -> BsonBoolean(true)))
      case Data.StringType =>
        val constraint = BsonDocument(
          "characterLimit" -> BsonInt32(50),
          "range" -> BsonDocument("begin" -> BsonNull(), "end" -> BsonNull()),
          "regex" -> BsonString("")
        )
        fieldDoc.append("constraint", constraint)
      case _ => fieldDoc
    }

  def handleFormat(fieldDoc: BsonDocument, dataType: Data.Type): BsonDocument =
    // Only a null format is replaced: booleans get "Checkbox" and every other type gets an empty
    // string.
    if (fieldDoc.get("format").isNull)
      dataType match {
        case Data.BooleanType => fieldDoc.append("format", BsonString("Checkbox"))
        case _ => fieldDoc.append("format", BsonString(""))
      }
    else fieldDoc
}
