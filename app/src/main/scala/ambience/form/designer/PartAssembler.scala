/*
 * Turns processed form values into the document that is stored. Part names with dots become nested
 * fields, and an "elxEvent." part sets the event field. Visible multi-selects are forced into
 * arrays, and RepeatHandler expands repeater keys. A metadata block holding the id, user, workflow
 * ids, timestamp and language is then merged on top. noBinary returns a copy with binary values
 * replaced by size placeholders.
 */
package ambience.form.designer

import ambience.bson.BsonETL
import ambience.module.UserDB.User
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._
import com.alvator.arch.LoggingHelper2

import scala.jdk.CollectionConverters._
import RuntimeSubmit.ProcessedFormValues
import RuntimeHandler._

object PartAssembler extends LoggingHelper2 {

  def buildOutput(user: User, submitInfo: SubmitInfo, formValues : ProcessedFormValues): Document = {
    val base = initWithMetadata(user, submitInfo, formValues)
    val newDoc = buildParts(formValues, Document())
    // base is on the right, so its _id and elxForm entries win over any parts with the same names.
    newDoc ++ base
  }

  def buildParts(formValues: ProcessedFormValues, from: Document): Document = {

    val namesSet = formValues.formMap.keySet

    val doc1 = formValues.parts.foldLeft(from) { (doc, part) =>
      part.name match {
        case name if name.startsWith("elxEvent.") =>
          buildEvent(doc, name.stripPrefix("elxEvent."))
        case name =>
          // A part is written only if its name, minus any repeater prefix, is a key of formMap;
          // any other part is skipped.
          val shortPartName = stripRepeaters(name)
          if (namesSet.contains(shortPartName)) buildBson(doc, part) else doc
      }
    }

    // Multi-selects are fixed on the assembled document before RepeatHandler expands repeater keys
    // into arrays.
    val doc2 = fixMultiSelects(doc1, formValues)
    RepeatHandler(doc2)
  }

  def initWithMetadata(user: User, submitInfo: SubmitInfo, formValues: ProcessedFormValues): Document = {
    val metadata = Document(
      "user" -> BsonString(user.name),
      "formId" -> BsonString(submitInfo.formId),
      "workflowId" -> BsonString(submitInfo.workflowId),
      "workflowInstanceId" -> BsonString(submitInfo.workflowInstanceId),
      "ts" -> BsonDateTime(clock.now()),
      "i18nLanguage" -> BsonString(submitInfo.acceptLanguage))

    Document(
      "_id" -> BsonString(formValues.uuid),
      "elxForm" -> metadata
    )
  }

  def buildEvent(doc: Document, event: String): Document =
    doc.updated("elxEvent" -> BsonString(event))

  // Visible multi-selects are always stored as arrays, wrapping a single value if needed
  def fixMultiSelects(doc: Document, formValues: ProcessedFormValues): Document =
    // BsonETL.get yields an Option, so fromIterable wraps a found non-array value as a one-element
    // array and turns a missing field into an empty array; hidden or disabled names are left
    // untouched.
    formValues.multiselectVisible.diff(formValues.hiddenOrDisabled).foldLeft(doc) { (in, name) =>
      BsonETL.get(in, name) match {
        case Some(_: BsonArray) => in
        case bson               => BsonETL.put(in, name, BsonArray.fromIterable(bson))
      }
    }

  private def buildBson(doc: Document, part: ProcessedPart): Document =
    setBson(doc, part.name, part.value)

  private def setBson(doc : Document, id : String, value: BsonValue): Document =
    setBson(doc, id.split('.').toList, value)

  /**
   * Walks the dotted path: ["a","b"] with value v on {} gives {a: {b: v}}, and a document already
   * present at a level is reused so its sibling fields survive.
   */
  private def setBson(doc : Document, parts: List[String], value: BsonValue): Document = {
    parts match {
      case Nil         => doc
      case head :: Nil => doc.updated(head -> value)
      case head :: tail =>
        val child = doc.get[BsonDocument](head).getOrElse(new BsonDocument)
        doc.updated(head -> setBson(Document(child), tail, value))
    }
  }

  def noBinary(doc: Document): Document =
    Document(noBinary(doc.toBsonDocument).asDocument())

  /**
   * Recurses through documents and arrays and swaps each binary value for its byte count, so 3
   * bytes become "<binary [3 bytes]>".
   */
  private def noBinary(value: BsonValue): BsonValue = value match {
    case b: BsonBinary   => BsonString(s"<binary [${b.getData.length} bytes]>")
    case b: BsonDocument => BsonDocument(b.entrySet.asScala.toSeq.map(kv => (kv.getKey, noBinary(kv.getValue))))
    case b: BsonArray    => BsonArray.fromIterable(b.asScala.map(v => noBinary(v)))
    case _ => value
  }

  // Drops any repeater path prefix, keeping the text after the last '/'
  private def stripRepeaters(s: String): String = s.substring(s.lastIndexOf('/') + 1)

}
