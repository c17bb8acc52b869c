/*
 * Executes queued report jobs described by BSON documents. run reads the mime type, parameters and
 * render details, falling back to defaults when they are absent. It then loads the user and
 * template path inside OptionT, renders through the RML engine and, when runAfter is present,
 * stores the result and notifies the report portal. The outcome goes back as BSON: the encoded
 * report, the engine's error text, or a decode error.
 */
package ambience
package rmlengine
package queue

import ambience.api.Notifications.Source
import ambience.api.{RMLEngine, ReportEngine}
import ambience.api.ReportEngine._
import ambience.etl.BsonToJson
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.queue.{JobQueueStorage, JobRunner}
import ambience.report.ReportUtils
import cats.data.OptionT
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.MimeType
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

//----------------------------------------------------------------------------------------------------------------------
// R M L   J o b   R u n n e r
//----------------------------------------------------------------------------------------------------------------------

class RMLJobRunner(rmlEngine: RMLEngine, users: UserDB) extends JobRunner with LoggingHelper2 {

  def run(req: Document): Task[Document] = {
    val mimeType = getMimeType(req)
    val params = getParams(req)
    val renderDetails = getRenderDetails(req)
    // Only the presence of runAfter matters; its value is never read.
    val isRunAfter = req.get[BsonValue]("runAfter").isDefined
    val reply = for {
      user <- loadUser(req)
      rml <- loadRML(req)
      request <- OptionT(Task(Option(Request(rml.value, mimeType, params, renderDetails))))
      either <- OptionT(rmlEngine.renderReport(user, request).map(_.some))
      // Notification happens for both successful and failed renders, since the Either is passed
      // through whole.
      _ <- OptionT((if (isRunAfter) notifyReportPortal(user, request, either) else Task.unit).map(Option(_)))
    } yield either
    reply.value.flatMap {
      case Some(Right(report)) => JobQueueStorage.reportToBson(report)
      case Some(Left(err)) => Task.now(Document("error" -> BsonString(err.value)))
      // This case is reached when loadUser or loadRML yields nothing, for example when the request
      // has no user or no path field.
      case None => Task.now(Document("error" -> BsonString("Can't decode request")))
    }
  }

  def loadUser(req: Document): OptionT[Task, User] = req.get[BsonString]("user") match {
    case Some(s) => OptionT(UserDB.filterEnabled(users.getUserById(s.getValue)))
    case None =>    OptionT.none
  }

  def loadRML(req: Document): OptionT[Task, TemplatePath] = {
    OptionT(Task.now(req.get[BsonString]("path").map(s => TemplatePath(s.getValue))))
  }

  def getMimeType(req: Document): MimeType = MimeType(req.get[BsonString]("mimeType").map(_.getValue).getOrElse("application/pdf"))

  /**
   * Parameters may be an embedded document or a JSON string. An unconvertible value, unparsable
   * text or any other BSON type falls back to an empty JSON object.
   */
  def getParams(req: Document): Json = {
    req.get[BsonValue]("parameters") match {
      case Some(bd: BsonDocument) => BsonToJson(bd).getOrElse(Json.obj())
      case Some(bs: BsonString) => parse(bs.getValue).getOrElse(Json.obj())
      case _ => Json.obj()
    }
  }

  def getRenderDetails(req: Document): Json = {
    // A renderDetails field that is missing or fails conversion yields an empty JSON object.
    req.get[BsonDocument]("renderDetails").flatMap(details => BsonToJson(details)).getOrElse(Json.obj())
  }

  val source = Source("report-portal")

  /**
   * The content id returned by storeResult is passed into notifyResult, so the result is stored
   * before the notification is sent.
   */
  def notifyReportPortal(user: User, request: ReportEngine.Request, result: ReportEngine.Result): Task[Unit] =
    (for {
      eContentId <- ReportUtils.storeResult(user, request.path, result)
      _ <- ReportUtils.notifyResult(user, source, request.path, result, eContentId)
    } yield ()).void

}
