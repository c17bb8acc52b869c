/*
 * Finds up to 50 distinct string values of a field that start with the typed text, either in a
 * dataset's collection or in a database and collection named by a ChoiceSource. Both entry points
 * share loadChoice and return {"choice": [...]} on success or {"msg": ...} on error or no match.
 */
package ambience.recordeditor.editor

import java.util.regex.Pattern

import ambience.recordeditor.Model.ChoiceSource
import ambience.recordeditor.RecordEditorModule.DistinctFieldValue
import ambience.recordeditor.editor.DatasetIntegration.getCollectionByDatasetName
import ambience.recordeditor.editor.REUtil.getCollection
import cats.data.EitherT
import com.alvator.mongodb.BsonUtils._
import com.alvator.mongodb.RichMongoCollection
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.model.Filters

object ChoiceLoader {

  def getLocalChoice(distinct: DistinctFieldValue, dataset: String): Task[Json] = {
    val choicesT = for {
      cltn <- EitherT(getCollectionByDatasetName(dataset))
      // If the dataset has no collection, the result is Left and the query is skipped.
      choices <- EitherT(loadChoice(cltn, distinct.fieldName, distinct.text, distinct.filter))
    } yield choices

    choicesT.value map {
      case Left(msg) =>
        Json.obj(
          "msg" -> Json.fromString(msg)
        )
      case Right(ls) =>
        Json.obj(
          "choice" -> Json.fromValues(
            ls map (_.asJson)
          )
        )
    }
  }

  def getOtherChoice(source: ChoiceSource, text: String): Task[Json] = {
    // No extra filter is passed, so only the prefix match applies.
    val cltn = getCollection(source.database, source.collection)

    loadChoice(cltn, source.field, text, None) map {
      case Left(msg) =>
        Json.obj(
          "msg" -> Json.fromString(msg)
        )
      case Right(ls) =>
        Json.obj(
          "choice" -> Json.fromValues(
            ls map (_.asJson)
          )
        )
    }
  }

  def loadChoice(cltn: RichMongoCollection, fieldName: String, text: String, filterJson: Option[Json]): Task[Either[String, List[String]]] = {
    val limit = 50
    // case-insensitive prefix match on the literal text
    val regex = Filters.regex(fieldName, "^" + Pattern.quote(text), "i")
    // Each key/value pair that fromJson yields becomes an equality condition, ANDed with the
    // prefix regex; None adds no conditions.
    val fList = filterJson.map(j => fromJson(j.noSpaces).toList.map {
      case (k, v) => Filters.eq(k, v)
    }).getOrElse(Nil) ++ List(regex)
    val filters = Filters.and(fList: _*)
    // The limit counts distinct values before non-string ones are dropped, so fewer than 50 may
    // come back.
    val choicesT = cltn.distinctO(fieldName, filters)
      .take(limit).toListL map { ol =>
      ol flatMap {
        case s: BsonString => Some(s.getValue)
        case _ => None
      }
    }
    choicesT map {
      // No match counts as an error, so callers get a msg rather than an empty choice list.
      case Nil => Left("No value")
      case choices => Right(choices)
    }
  }

}
