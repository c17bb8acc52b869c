/*
 * Checks uploaded dataset JSON for the upload framework. It requires a known datasetType, an _id
 * written as {"$oid": ...} that parses as an ObjectId, and a string name, and it stops at the
 * first missing or bad field. A failure becomes a Result with an empty first field; a success
 * yields the id and name.
 */
package ambience
package datasets

import framework.SafeUploadHandler._
import com.alvator.arch.LogMessage
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try
import com.alvator.api.AuditAPI.{Component => AuditComponent}

object UploadHandler extends framework.SafeUploadHandler {
  lazy val cltnT     = Collections.datasetsT
  lazy val component = AuditComponent("datasets", "main")

  /**
   * Wraps the decode error in an already-completed Task, so the caller can run it like any other
   * result.
   */
  override def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] =
    decodeDataset(json)
      .left.map(msg => Task.now(Result("", msg)))
      .map(ds => ExtractedInfo(ds._id, ds.name))

  override def audit(request: Request, result: Result): Task[Unit] = framework.SafeUploadHandler.audit(component, request, result)

  def decodeDataset(json: Json): Either[LogMessage, ExtractedInfo] =
    // The for-comprehension over Either stops at the first Left, so a missing datasetType is
    // reported even when _id and name are also absent. The datasetType value is checked but not
    // carried into the result.
    for {
      dsType <- getDSType(json)
      id     <- getId(json)
      name   <- getName(json)
    } yield ExtractedInfo(id, name)

  def getDSType(json: Json): Either[LogMessage, String] =
    json.asObject.flatMap(_("datasetType")).flatMap(_.asString) match {
      case Some(DSType.MongoDB) => Right(DSType.MongoDB)
      case Some(DSType.ETL)     => Right(DSType.ETL)
      case Some(DSType.Cached)  => Right(DSType.Cached)
      case Some(other)          => Left(LogMessage.Error("Unknown datasetType: " + other))
      case None                 => Left(LogMessage.Error("Missing datasetType"))
    }

  def getId(json: Json): Either[LogMessage, BsonValue] =
    // A plain string _id reads as missing. An $oid string that BsonObjectId rejects, such as one
    // with non-hex characters, gives Invalid _id.
    json.asObject.flatMap(_("_id")).flatMap(_.asObject).flatMap(_("$oid")).flatMap(_.asString) match {
      case Some(value) => Try { BsonObjectId(value) }.toOption match {
        case Some(value) => Right(value)
        case None        => Left(LogMessage.Error("Invalid _id: " + value))
      }
      case None        => Left(LogMessage.Error("Missing _id"))
    }

  def getName(json: Json): Either[LogMessage, String] =
    json.asObject.flatMap(_("name")).flatMap(_.asString) match {
      case Some(name) => Right(name)
      case None       => Left(LogMessage.Error("Missing name"))
    }

  /**
   * Drops any owner field before storing.
   */
  override def interceptStore(doc: Document): Document = doc - "owner"

  override def generateNewId(): BsonValue = BsonObjectId()

  /**
   * Returns true for every match and user.
   */
  override def isOwner(nameMatch: IdNameOwner, userId: String): Boolean = true
}
