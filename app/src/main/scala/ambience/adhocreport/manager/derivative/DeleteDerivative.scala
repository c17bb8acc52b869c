/*
 * Removes a named derivative from an adhoc report stored in MongoDB by deleting every matching
 * entry from three arrays inside the report. deleteDerivative first reads the report's
 * derivatives, groups and fields arrays by id. It then builds a single $set update that holds only
 * the arrays that actually contained the name, and writes it with updateCltn. The steps run in
 * order through EitherT, so a Left from any step, such as a missing report, skips the rest.
 */
package ambience.adhocreport.manager.derivative

import _root_.io.circe.Json
import cats.data.EitherT
import ambience.adhocreport.manager.derivative.Derivative.{
  adhocReportCltn,
  derivativesPath,
  updateCltn
}
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.json.JsonLens
import com.alvator.mongodb.BsonETL.{get, put}
import com.alvator.mongodb.FindOptions.projections
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonArray, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections.fields
import org.bson.{BsonArray => JBsonArray, BsonDocument => JBsonDocument}

object DeleteDerivative {

  /**
   * Each list keeps only the document elements of its array, because getValues drops any other
   * element.
   */
  final case class RelatedValues(
      derivatives: List[BsonValue],
      groups: List[BsonValue],
      fields: List[BsonValue])

  val groupsPath: String = "settings.data.groups"
  val fieldsPath: String = "settings.data.fields"

  def deleteDerivative(
      reportId: String,
      deleteOption: Json): Task[Either[LogMessage, Unit]] = {

    val result = for {
      relatedArr <- EitherT(getRelatedArr(reportId))
      updateDoc  <- EitherT(buildUpdate(relatedArr, deleteOption))
      _          <- EitherT(updateCltn(reportId, updateDoc))
    } yield ()

    result.value
  }

  def buildUpdate(
      relatedArr: RelatedValues,
      deleteOption: Json): Task[Either[LogMessage, Document]] = Task {
    // scalastyle:off
    val name                 = getName(deleteOption).getOrElse("")
    // Each builder adds its array to the document returned by the one before, so the three arrays
    // end up in one $set. When no array contains the name, the $set holds an empty document. A
    // missing or non-string derivativeName becomes "", so only entries named "" would be removed.
    val updateDoc: Document  = buildDerivativeUpdate(relatedArr, name, Document())
    val updateDoc1: Document = buildGroupsUpdate(relatedArr, name, updateDoc)
    val updateDoc2: Document = buildFieldsUpdate(relatedArr, name, updateDoc1)
    Right(Document("$set" -> updateDoc2))
    // scalastyle:on
  }

  private def buildDerivativeUpdate(
      relatedArr: RelatedValues,
      derivativeName: String,
      doc: Document): Document =
    deleteFromValues(relatedArr.derivatives, derivativeName) match {
      case Some(derivatives) => put(doc, List(derivativesPath), BsonArray.fromIterable(derivatives))
      case None              => doc
    }

  private def buildGroupsUpdate(
      relatedArr: RelatedValues,
      derivativeName: String,
      doc: Document): Document =
    deleteFromValues(relatedArr.groups, derivativeName) match {
      case Some(groups) => put(doc, List(groupsPath), BsonArray.fromIterable(groups))
      case None         => doc
    }

  private def buildFieldsUpdate(
      relatedArr: RelatedValues,
      derivativeName: String,
      doc: Document): Document =
    deleteFromValues(relatedArr.fields, derivativeName) match {
      case Some(fields) => put(doc, List(fieldsPath), BsonArray.fromIterable(fields))
      case None         => doc
    }

  private def deleteFromValues(
      bsonValues: List[BsonValue],
      toRemoveName: String): Option[List[BsonValue]] = {
    // Returns None when nothing matches, so that array is left out of the update. For example,
    // [{name:"a"},{name:"b"}] with "a" gives Some([{name:"b"}]), and with "c" gives None. Every
    // duplicate of the name is removed.
    val doUpdate: Boolean = bsonValues.exists(containsName(toRemoveName))

    if (doUpdate) Some(bsonValues.filterNot(containsName(_, toRemoveName))) else None
  }

  private def getRelatedArr(
      reportId: String): Task[Either[Error, RelatedValues]] = {
    val filter: Bson =
      Filters.eq("_id", BsonString(reportId)) // filter for _id

    // The "$path" values project the nested arrays under the top-level keys derivatives, groups
    // and fields, which getValues then reads back.
    val projDoc = Document(
      "derivatives" -> BsonString("$" + derivativesPath),
      "groups"      -> BsonString("$" + groupsPath),
      "fields"      -> BsonString("$" + fieldsPath))
    val projection = projections(fields(projDoc))

    adhocReportCltn
      .findO(filter, projection) // Call mongo
      .firstOptionL
      .map {
        case Some(doc) =>
          Right(
            RelatedValues(
              getValues(doc, "derivatives"),
              getValues(doc, "groups"),
              getValues(doc, "fields")))
        // Reached when no document has this _id.
        case None => Left(Error("Adhoc Report does not exists. Id:" + reportId))
      }
  }

  private def getValues(doc: Document, arrayName: String): List[BsonValue] =
    // A missing key, or a value that is not an array, yields Nil.
    get(doc, arrayName).collect { case arr: JBsonArray =>
      arr.toArray.collect { case doc: JBsonDocument =>
        doc
      }.toList
    }.getOrElse(Nil)

  // Curried form, for use as a predicate with a fixed name
  private def containsName(name: String)(bson: BsonValue): Boolean =
    containsName(bson, name)

  private def containsName(bson: BsonValue, fieldName: String): Boolean =
    bson match {
      case doc: JBsonDocument =>
        // A document with no "name" key, or with a non-string name, never matches.
        doc.get("name") match {
          case str: BsonString => str.getValue == fieldName
          case _               => false
        }
      case _ => false
    }

  private def getName(json: Json) = {
    // Reads the derivativeName string from the root of the delete option JSON.
    val derivativeNameLens = JsonLens.root.derivativeName
    derivativeNameLens.string.getOption(json)
  }

}
