/*
 * Runs queued ETL jobs. run turns a queue document into a request through QueueHelper, runs it as
 * a batch job through Jobs, and maps the result into a response document. A bad request or a
 * failed job becomes a document with an "error" field. Each load method reads one request field
 * into an OptionT, which is empty when the field is missing.
 */
package ambience.etl.runtime.queue

import ambience.api.Jobs.RunRequest
import ambience.api.ReportEngine.TemplatePath
import ambience.api.Jobs
import ambience.etl.BsonToJson
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.queue.JobRunner
import cats.data.OptionT
import com.alvator.arch.{LoggingHelper2, MimeType}
import io.circe.Json
import io.circe.parser._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

class ETLJobRunner(users: UserDB,
                       jobs: Jobs)
  extends JobRunner with LoggingHelper2 {

  def run(doc: Document): Task[Document] =
    QueueHelper.buildQueueRequest(users, doc).flatMap {
      case Right(req) =>
        val runRequest = RunRequest(req.chainSetId, req.chainName, req.json, None, "etl-web")
        jobs.runBatch(req.user, runRequest)
          .map(jd => QueueHelper.buildResponseDocument(jd))
          .onErrorRecover { case ex: Exception => Document("error" -> s"Job Failed: ${ex.getMessage}") }
      case Left(err) => Task.now(Document("error" -> BsonString(err)))
    }

  /**
   * An absent or non-string "user" field gives an empty result without querying UserDB.
   */
  def loadUser(req: Document): OptionT[Task, User] = req.get[BsonString]("user").map { s =>
    OptionT(UserDB.filterEnabled(users.getUserById(s.getValue)))
  }.getOrElse(OptionT.none[Task, User])

  def loadRML(req: Document): OptionT[Task, TemplatePath] = OptionT(Task.now {
    req.get[BsonString]("path").map(s => TemplatePath(s.getValue))
  })

  def loadMimeType(req: Document): OptionT[Task, MimeType] = OptionT(Task.now {
    req.get[BsonString]("mimeType").map(s => MimeType(s.getValue))
  })

  // Parameters may be given either as an embedded document or as a JSON string
  def loadParams(req: Document): OptionT[Task, Json] = OptionT(Task.now {
    // A conversion or parse failure gives an empty object rather than None, so "parameters": "not
    // json" yields {}; other BSON types yield None.
    req.get[BsonValue]("parameters").flatMap {
      case d: BsonDocument => Some(BsonToJson(d).getOrElse(Json.obj()))
      case s: BsonString => Some(parse(s.getValue).getOrElse(Json.obj()))
      case _ => None
    }
  })

  def loadRenderDetails(req: Document): OptionT[Task, Json] = OptionT(Task.now {
    // Only an embedded document is accepted here; a string value gives None.
    req.get[BsonDocument]("renderDetails").flatMap(BsonToJson(_))
  })
}
