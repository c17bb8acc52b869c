/*
 * Rewrites form item documents in place with translated text from an I18N lookup keyed by item id.
 * run passes each document to augment, which picks a handler by itemType. Choice items also
 * translate their choices or buttons array. The root item also receives the whole lookup table.
 * Every other typed item gets its label, placeholder, helpText, prepend and append text.
 */
package ambience.form.runtime

import ambience.form.designer.I18NIntegration.I18N
import ambience.form.Choice
import io.circe.syntax._
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString, BsonValue}

import scala.jdk.CollectionConverters._

object I18NAugmenter {

  def run(i18n: I18N, items: List[BsonValue]): List[BsonValue] =
    // With an empty lookup the list is returned untouched; entries that are not documents always
    // pass through.
    if (i18n.lookup.isEmpty) items else items.map {_ match {
      case d: BsonDocument => augment(i18n, d)
      case x        => x
    }}

  def augment(in: I18N, doc: BsonDocument): BsonDocument =
    // A missing or non-string itemType leaves the document unchanged.
    Option(doc.get("itemType")).collect {
      case b: BsonString => b.getValue
    } match {
      case Some(itemType) => itemType match {
        case "select"       => augmentChoices(in, doc, "choices")
        case "root"         => augmentRoot(in, doc)
        case "button-bar"   => augmentChoices(in, doc, "buttons")
        case "radio-button" => augmentChoices(in, doc, "choices")
        case "multi-select" => augmentChoices(in, doc, "choices")
        case "checkbox"     => augmentChoices(in, doc, "choices")
        case _              => augmentRegular(in, doc)
      }
      case None => doc
    }

  // The root item also carries the whole lookup table as a JSON string
  def augmentRoot(in: I18N, doc: BsonDocument): BsonDocument = {
    augmentRegular(in, doc)
    // circe serialises the lookup, and the result is parsed back into a BsonDocument stored under
    // formI18N.
    doc.append("formI18N", BsonDocument(in.lookup.asJson.noSpaces))
    doc
  }

  def augmentChoices(in: I18N, doc: BsonDocument, field: String): BsonDocument = {
    augmentRegular(in, doc)
    doc.get(field) match {
      case a: BsonArray =>
        // The array is swapped for a freshly built one rather than edited element by element.
        doc.put(field, augmentChoices(in, a))
        doc
      case  _           =>
        doc
    }
  }

  def augmentRegular(in: I18N, doc: BsonDocument): BsonDocument =
    Option(doc.get("id")) match {
      case Some(b: BsonString) =>
        val id = b.getValue
        // An empty id skips every lookup.
        if (id != "") {
          in.lookup.get(id)       .foreach {value => doc.put("label", BsonString(value))}
          augmentExtra(in, id, "placeholder", doc)
          augmentExtra(in, id, "helpText",    doc)

          augmentPrependAppend(in, id, "prepend", doc)
          augmentPrependAppend(in, id, "append",  doc)
        }
        doc
      case _ => doc
    }

  def augmentExtra(in: I18N, id: String, field: String, doc: BsonDocument): Unit =
    // Only a field already present is replaced, using the key id.field, such as
    // "name.placeholder".
    if (doc.containsKey(field)) {
      in.lookup.get(id + "." + field).foreach {value => doc.put(field, BsonString(value))}
    }

  def augmentPrependAppend(in: I18N, id: String, field: String, doc: BsonDocument): Unit =
    // Prepend and append must be sub-documents, and the translation goes into their value field.
    Option(doc.get(field)).collect {case v: BsonDocument => v}.foreach {holder =>
      in.lookup.get(id + "." + field).foreach {value => holder.put("value", BsonString(value))}
    }

  def augmentChoices(in: I18N, array: BsonArray): BsonArray =
    BsonArray.fromIterable(array.getValues.asScala.toList.map {c => augmentChoice(in, c)})

  def augmentChoice(in: I18N, item: BsonValue): BsonValue =
    item match {
      case b: BsonString =>
        // A string choice is parsed and looked up by its value. On a hit it is rebuilt with the
        // translation as copy's first argument. Misses and non-string entries are kept as they
        // are.
        val choice = Choice.fromString(b.getValue)
        in.lookup.get(choice.value) match {
          case Some(value) => BsonString(Choice.toString(choice.copy(value)))
          case None        => item
        }
      case _ => item
    }
}
