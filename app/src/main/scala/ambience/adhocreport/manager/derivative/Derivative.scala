/*
 * Stores derivative entries in the settings.derivatives array of an AdHocReport document found by
 * its string _id. A derivative without an integer targetIdx is appended with one push update. One
 * with targetIdx is inserted at that position by reading the array, changing it in memory and
 * setting the whole array back. Each path returns a Task of Either, with update failures as
 * LogMessage errors.
 */
package ambience.adhocreport.manager.derivative

import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.json.JsonLens._
import com.alvator.mongodb.{BsonETL, FindOptions, JsonTransformer, MongoDB}
import io.circe._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonString, Document}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.{Filters, Projections, Updates}

object Derivative {
  import JsonTransformer._
  import com.alvator.coredata.JsonProcessor._
  import com.alvator.mongodb.RichMongoCollection

  val derivativesPath = "settings.derivatives"

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val adhocReportCltn = new RichMongoCollection(mongoDB.database.getCollection("AdHocReport"))

  /**
   * A targetIdx of 0 on [a, b] yields [new, a, b]; without targetIdx the result is [a, b, new].
   */
  def addDerivative(reportId: String, derivativeJson: Json): Task[Either[LogMessage, Unit]] = {
    getTargetIdx(derivativeJson) match {
      case Some(idx) => addDerivative(reportId, derivativeJson, idx)
      case None      => updateCltn(reportId, Updates.push(derivativesPath, toBson(derivativeJson)))
    }
  }

  def getTargetIdx(json: Json): Option[Int] =
    root.targetIdx.int.getOption(json)

  private def addDerivative(reportId: String, derivativeJson: Json, idx: Int): Task[Either[LogMessage, Unit]] = {
    // targetIdx is stripped so only the derivative's own fields are stored.
    val derivativeBson = toBson(removeTargetIdx(derivativeJson))
    updateCltn(reportId, (bsonArray: BsonArray) => {
      // An index larger than the array size makes add throw, which fails the Task instead of
      // giving a Left.
      bsonArray.add(idx, derivativeBson)
      bsonArray
    })
  }

  // Applies fn to the stored derivatives array and writes the array back
  def updateCltn(reportId: String, fn: BsonArray => BsonArray): Task[Either[LogMessage, Unit]] = {
    val result = for {
      derivatives <- EitherT[Task, LogMessage.Error, BsonArray](getAdhocReportDerivatives(reportId))
      // The array written back is the one fn received, so fn must change it in place; its return
      // value is dropped.
      _           <- EitherT[Task, LogMessage, BsonArray](Task(fn(derivatives).asRight))
      _           <- EitherT(updateCltn(reportId, Updates.set(derivativesPath, derivatives)))
    } yield ()

    result.value
  }

  def updateCltn(reportId: String, update: Bson): Task[Either[LogMessage, Unit]] = {
    // Only the document whose _id equals reportId as a string is matched.
    adhocReportCltn.updateOneT(Filters.eq("_id", BsonString(reportId)), update).map {
      case ur if ur.wasAcknowledged() => ().asRight[LogMessage.Error]
      case _ => LogMessage.Error("Update was not acknowledge").asLeft[Unit]
    } .onErrorRecover {
      // Driver exceptions become a Left, so this Task does not fail for them.
      case err => LogMessage.Error("Update failed: " + err.getMessage).asLeft[Unit]
    }
  }

  private def getAdhocReportDerivatives(reportId: String): Task[Either[LogMessage.Error, BsonArray]] = {
    val filter = Filters.eq("_id", BsonString(reportId))
    // The aggregation expression copies settings.derivatives into a top-level derivatives field of
    // the result.
    val projection = Projections.fields(Document("derivatives" -> BsonString( "$" + derivativesPath)))

    adhocReportCltn.findO(filter,FindOptions.projections(projection)).firstOptionL.map {
      case Some(doc) =>
        // A report with no derivatives yet is treated as an empty array.
        BsonETL.get(doc, "derivatives").map(_.asArray).getOrElse(BsonArray()).asRight[LogMessage.Error]
      case None =>
        LogMessage.Error("Adhoc Report does not exists. Id:" + reportId).asLeft[BsonArray]
    }
  }

  private def removeTargetIdx(json: Json): Json =
    run(Remove(JsonPath("targetIdx")))(json)
}
