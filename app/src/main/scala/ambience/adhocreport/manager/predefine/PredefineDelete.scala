/*
 * Removes predefines by name from a report's settings.predefines array. It loads the report by
 * _id, reads the array, drops every entry that Util.containsName matches and writes the filtered
 * array back with a set. The steps are chained in EitherT, so the first Left skips the remaining
 * steps and becomes the result. On success the Int is the original index of the first removed
 * entry.
 */
package ambience.adhocreport.manager.predefine

import ambience.adhocreport.manager.predefine.Predefine.{ResultT, UpdatedBsonArr, adhocReportCltn}
import ambience.adhocreport.manager.predefine.Util.{bsonToArray, getDocT}
import cats.data.EitherT
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import com.alvator.mongodb.BsonETL
import io.circe.Json
import monix.eval.Task
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonString, Document, conversions}
import org.mongodb.scala.model.{Filters, Updates}

object PredefineDelete {

  def delete(
    reportId : String,
    predefine: Json
  ): ResultT = {
    val path   = "settings.predefines"
    val filter = Filters.eq("_id", BsonString(reportId))
    val result =
      for {
        doc        <- getDocT(filter, reportId)
        predefines <- getPredefinesT(doc, path)
        updated    <- updatePredefineT(predefines, predefine)
        update     <- updatePredefineToCltnT(updated, filter, path)
      } yield update

    result.value
  }

  private def getPredefinesT(
    doc : Document,
    path: String
  ): EitherT[Task, Error, Array[BsonValue]] =
    EitherT {
      Task {
        BsonETL.get(doc, path) match {
          case Some(bsonArr) => Right(bsonToArray(bsonArr))
          case _             => Left(Error("Predefine not exists"))
        }
      }
    }

  private def updatePredefineT(
    predefines: Array[BsonValue],
    predefine : Json
  ): EitherT[Task, LogMessage, UpdatedBsonArr] =
    EitherT {
      Task {
        // Entries are matched against the predefine's JSON string value, and a non-string
        // predefine falls back to the empty string.
        val containsName = Util.containsName(_: BsonValue, predefine.asString.getOrElse(""))
        val filtered     = predefines.filterNot(containsName)
        // index of the removed predefine in the original array, -1 if none matched
        val idx          = predefines.indexWhere(containsName)
        // When no entry matches, the unchanged array is still written back and the returned index
        // is -1.
        val update       = UpdatedBsonArr(BsonArray.fromIterable(filtered), idx)
        Right(update).withLeft[LogMessage]
      }
    }

  private def updatePredefineToCltnT(
    updatedPredefines: UpdatedBsonArr,
    filter           : conversions.Bson,
    path             : String
  ): EitherT[Task, LogMessage, Int] = {
    // The same dotted path is used for reading and writing, so the whole array is replaced in one
    // update.
    val update =  Updates.set(path, updatedPredefines.updatedPredefines)
    EitherT {
      // An unacknowledged write or a failed update Task both become a Left Error rather than a
      // failed Task.
      adhocReportCltn.updateOneT(filter, update).map {
        reply =>
          if (reply.wasAcknowledged)
            Right(updatedPredefines.deleteIdx)
          else
            Left(Error("Update was not acknowledge"))
      }
        .onErrorRecover { case err => Left(Error(s"Update failed: ${err.getMessage}")) }
    }
  }

}
