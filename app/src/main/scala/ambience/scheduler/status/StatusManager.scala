/*
 * Builds a combined job-status list as JSON for the scheduler. ETL runs are read from the ETL jobs
 * collection and report jobs from the job queue, each query sorted newest first with MaxResults
 * passed as its last find option. Each record is converted to a BSON document and augmented with a
 * source tag, names looked up in maps built beforehand (chainset id to name, user id to name), and
 * elapsed time in milliseconds and as text. loadStatus builds the user lookup first and returns
 * ETL entries ahead of report entries.
 */
package ambience.scheduler.status

import ambience.api.Jobs
import ambience.bson.BsonETL
import ambience.module.UserDB
import ambience.scheduler.status.StatusManager.History
import ambience.scheduler.{Collections, SchedulerModule}
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexFilter as F, *}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonDocument, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters.*

class StatusManager(module: SchedulerModule) {
  import SchedulerModule.bsonToJsonObj
  import UserDB.User

  lazy val userDB: UserDB = Elixir.get

  /**
   * Pairs each chainset _id with its name. A document whose _id or name is not a BSON string
   * yields None and is dropped by the flatten. On duplicate ids, toMap keeps the later pair.
   */
  def buildChainsetMap(): Task[Map[String, String]] =
    for
      cs <- Collections.chainsetsCltnT

      pairs <-
        cs.findO(F.Exists("name"), CodexFindOptions.projections(CodexFindOptions.Retain("_id", "name")))
          .map { doc =>
            for
              id   <- doc.get[BsonString]("_id").map(_.getValue)
              name <- doc.get[BsonString]("name").map(_.getValue)
            yield id -> name
          }.toListL
    yield pairs.flatten.toMap

  def loadStatus(user: User): Task[List[Json]] =
    for
      // The user id-to-name map is built once here and passed into loadReportStatus, so report
      // owners are resolved from memory rather than by one query per job.
      lookup <- userDB.getUserIdNames.toListL.map(idns => idns.map(idn => idn.id -> idn.name).toMap)
      etl    <- loadETLStatus(user)
      report <- loadReportStatus(user, lookup)
    yield etl ++ report

  def loadETLStatus(user: User): Task[List[Json]] =
    val filters = F.Exists("triggerName")
    val findOptions =
      CodexFindOptions(
        None,
        Some(CodexFindOptions.Descending("started")),
        None,
        Some(StatusManager.MaxResults))

    for
      // The chainset map is rebuilt on every call, so names reflect the collection at query time.
      csMap    <- buildChainsetMap()
      etlJobs  <- Collections.etlJobsCltnT
      ret      <-
        etlJobs
          .findO(filters, findOptions)
          .map(doc => bsonToJsonObj(augmentETL(csMap, doc)))
          .toListL
    yield ret

  def loadReportStatus(user: User, idNameMap: Map[String, String]): Task[List[Json]] =
    val filters = F.Exists("request.renderDetails.triggerName")
    val findOptions =
      CodexFindOptions(
        Some(CodexFindOptions.Discard("result")),
        Some(CodexFindOptions.Descending("history.at")),
        None,
        Some(StatusManager.MaxResults))

    for
      reportJobs <- Collections.jobQueueCltnT
      ret        <-
        reportJobs
          .findO(filters, findOptions)
          .map(doc => bsonToJsonObj(augmentReport(Map.empty, doc, idNameMap)))
          .toListL
    yield ret

  /**
   * chainSetName is added only when chainSetId is a string present in csMap. Elapsed fields are
   * added only when both stopped and started are datetimes. For example, started at 1000 and
   * stopped at 4500 gives elapsedMs 3500.
   */
  private def augmentETL(csMap: Map[String, String], document: Document): BsonDocument = {
    val bson = document.toBsonDocument
    bson.append("source", BsonString("etl"))

    for
      csId   <- document.get[BsonString]("chainSetId").map(_.getValue)
      csName <- csMap.lift(csId)
    do bson.append("chainSetName", BsonString(csName))

    val optElapsed =
      for
        stopped <- document.get[BsonDateTime]("stopped")
        started <- document.get[BsonDateTime]("started")
      yield stopped.getValue - started.getValue

    optElapsed.foreach { elapsed =>
      bson
        .append("elapsed", BsonString(elapsedString(elapsed)))
        .append("elapsedMs", BsonInt32(elapsed.toInt))
    }
    bson
  }

  private def augmentReport(
      csMap: Map[String, String], document: Document, idNameMap: Map[String, String]
     ): BsonDocument = {

    // Unlike ETL records, report records get started and stopped from the history array rather
    // than from top-level fields.
    val bson = document.toBsonDocument
    bson.append("source", BsonString("report"))

    // a replied report job is shown as completed
    if document.get[BsonString]("status").map(_.getValue).contains("Replied") then
      bson.append("status", BsonString("Completed"))

    // BsonETL.get reads a dotted path, so the nested trigger name and mode are lifted to top-level
    // triggerName and mode fields.
    for tn <- BsonETL.get(document, "request.renderDetails.triggerName") do
      bson.append("triggerName", tn)

    for mode <- BsonETL.get(document, "request.renderDetails.triggerMode") do
      bson.append("mode", mode)

    // owner is set only when request.user is a string id found in idNameMap; otherwise the field
    // is left out.
    for
      owner <- BsonETL.get(document, "request.user").collect { case bs: BsonString => bs.getValue }
      name  <- idNameMap.lift(owner)
    do bson.append("owner", BsonString(name))

    // Entries that are not embedded documents, or that lack a string action or a datetime at, are
    // skipped.
    val history =
      document.get[BsonArray]("history")
        .map(_.getValues.asScala.toList).getOrElse(Nil)
        .collect { case bd: BsonDocument => Document(bd) }
        .flatMap(doc => buildHistory(doc))

    // find returns the first matching entry, so if an action appears more than once, its earliest
    // position in the array wins.
    val optStarted = getHistory(history, "Started")
    val optFinished = getHistory(history, "Finished")

    for started <- optStarted do bson.append("started", started)
    for stopped <- optFinished do bson.append("stopped", stopped)

    val optElapsed =
      for
        stopped <- optFinished
        started <- optStarted
      yield stopped.getValue - started.getValue

    optElapsed.foreach { elapsed =>
      bson
        .append("elapsed", BsonString(elapsedString(elapsed)))
        .append("elapsedMs", BsonInt32(elapsed.toInt))
    }
    bson
  }

  private def buildHistory(doc: Document): Option[History] =
    for
      action <- doc.get[BsonString]("action").map(_.getValue)
      at     <- doc.get[BsonDateTime]("at")
    yield History(action, at)

  private def getHistory(hs: List[History], action: String): Option[BsonDateTime] =
    hs.find(_.action == action).map(_.at)

  /**
   * 4500 gives "4500 ms", 45000 gives "45 secs", and 125000 gives 2 mins (125000 / 60000) and 5
   * secs (5000 / 1000), that is "2 mins, 5 secs".
   */
  private def elapsedString(ms: Long): String =
    if ms < (10 * 1000) then s"$ms ms"
    else if ms < (60 * 1000) then s"${ms / 1000} secs"
    else
      val mins = ms / (60 * 1000)
      val secs = ms % (60 * 1000) / 1000
      s"$mins mins, $secs secs"

  def loadLogs(user: User, id: String): Task[Json] =
    // Gets the Jobs service from Elixir on each call and converts the returned log document to
    // JSON.
    Elixir.get[Jobs].getLogs(Jobs.JobId(id), 0, None).map(doc => bsonToJsonObj(doc.toBsonDocument))
}

object StatusManager {
  val MaxResults = 200

  /**
   * One history entry from a report job, holding its action name and when it occurred.
   */
  final case class History(action: String, at: BsonDateTime)
}
