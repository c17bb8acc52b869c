/*
 * Loads an adhoc report by id, applies the caller's `updateFn` to its `settings.predefines` value,
 * and writes the result back with a `$set` on the same path. The three steps run in one `EitherT`
 * chain over `Task`. A missing report, or a write that fails or is not acknowledged, stops the
 * chain with a `LogMessage` on the left.
 */
package ambience.adhocreport.manager.predefine

import ambience.adhocreport.manager.predefine.Util.getDocT
import cats.data.EitherT
import com.alvator.arch.LogMessage
import com.alvator.mongodb.BsonETL
import io.circe.Json
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonString, BsonValue}
import org.mongodb.scala.model.{Filters, Updates}

object PredefineUpdate {

  def update(reportId: String, predefine: Json, updateFn: Predefine.UpdateFn): Predefine.ResultT = {
    val path: String = "settings.predefines"
    val filter = Filters.eq("_id", BsonString(reportId))

    // The same `filter` is used to read and to write, so the update targets the document that was
    // just loaded.
    val result: EitherT[Task, LogMessage, Int] = for {
      doc <- getDocT(filter, reportId)
      updatedPredefines <- updatePredefineT(doc, path, predefine, updateFn)
      update <- updatePredefineToCltnT(updatedPredefines, filter, path)
    } yield update
    // Unwraps to a `Task` of `Either`, so callers see failures as `Left` values rather than failed
    // tasks.
    result.value
  }
  private def updatePredefineT(
    doc: Document,
    path: String,
    predefine: Json,
    updateFn: Predefine.UpdateFn): EitherT[Task, LogMessage, BsonValue] = EitherT[Task, LogMessage, BsonValue] {
    Task {
      // a missing predefines field is treated as an empty array
      val bsonArr = BsonETL.get(doc, path).getOrElse(BsonArray())
      Right(updateFn(bsonArr, predefine)).withLeft[LogMessage]
    }
  }
  private def updatePredefineToCltnT(
    updatedPredefines: BsonValue,
    filter: Bson,
    path: String): EitherT[Task, LogMessage, Int] = {
    val update = Updates.set(path, updatedPredefines)
    EitherT[Task, LogMessage, Int] {
      Predefine.adhocReportCltn.updateOneT(filter, update).map{(r: org.mongodb.scala.result.UpdateResult) =>
        // An acknowledged write yields 1 without looking at the matched or modified counts.
        if(r.wasAcknowledged()) Right(1).withLeft[LogMessage]
        else Left(LogMessage.Error("Update was not acknowledge"))}
        .onErrorRecover{case err => Left(LogMessage.Error("Update failed: " + err.getMessage))}
    }
  }
}
