/*
 * Converts ETL job requests and job definitions to and from MongoDB documents that pass through a
 * queue. buildRequestDocument writes a request from a user, chain set and JSON parameters.
 * buildQueueRequest reads that request back: it takes the string fields, normalizes the parameters
 * through buildParameters, then resolves the user and parses the JSON in buildFromRaw. Job
 * definitions make the same round trip through buildResponseDocument and buildQueueResult, where a
 * zero stepCount or stopped stands for an absent value. A missing field or unparsable JSON
 * produces a Left message.
 */
package ambience.etl.runtime.queue

import ambience.api.Jobs._
import ambience.etl._
import ambience.module.UserDB
import ambience.module.UserDB.User
import ambience.queue.QueueUtil._
import cats.data.OptionT
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{
  BsonArray => MBsonArray,
  BsonDateTime => MBsonDateTime,
  BsonDocument => MBsonDocument,
  BsonInt32 => MBsonInt32,
  BsonString => MBsonString,
  BsonInt64 => MBsonInt64,
  BsonValue => MBsonValue,
  Document => MDocument
}

import scala.jdk.CollectionConverters._

object QueueHelper {
  /**
   * Carries the decoded string fields before any lookup; json is parameter text that has not yet
   * been parsed.
   */
  final case class RawQueueRequest(user: String, email: String, chainSetId: String, chainName: String, json: String)
  final case class QueueRequest(user: User, chainSetId: String, chainName: String, json: Json)

  def buildRequestDocument(
      user: User,
      chainSetId: ChainSetId,
      chainSetName: ChainSetName,
      chainName: String,
      params: Json
  ): MDocument = {
    // path joins the chain set name and chain name with a colon, so "sales" and "load" give
    // "sales:load". Parameters are stored as compact JSON text, which buildParameters later reads
    // back as a string.
    val base = MDocument(
      "jobType"     -> MBsonString(getJobType(params, "etl")),
      "jobPriority" -> MBsonInt32(getJobPriority(params)),
      "user"        -> MBsonString(user.id),
      "email"       -> MBsonString(user.email),
      "chainSetId"  -> MBsonString(chainSetId.chainsetId),
      "chainSet"    -> MBsonString(chainSetName.chainsetName),
      "chainName"   -> MBsonString(chainName),
      "path"        -> MBsonString(chainSetName.chainsetName + ":" + chainName),
      "parameters"  -> MBsonString(params.noSpaces)
    )
    // runAfter is added only when getRunAfter yields a value; otherwise the document has no
    // runAfter key at all.
    getRunAfter(params).fold(base)(now => base.updated("runAfter", MBsonDateTime(now)))
  }

  def buildQueueRequest(users: UserDB, doc: MDocument): Task[Either[String, QueueRequest]] = {
    val params = buildParameters(doc)
    // Each of the four fields must be present as a BSON string; if any one is absent, optRaw is
    // None and decoding fails.
    val optRaw = for {
      user       <- doc.get[MBsonString]("user").map(_.getValue)
      email      <- doc.get[MBsonString]("email").map(_.getValue)
      chainSetId <- doc.get[MBsonString]("chainSetId").map(_.getValue)
      chainName  <- doc.get[MBsonString]("chainName").map(_.getValue)
    } yield RawQueueRequest(user, email, chainSetId, chainName, params)

    optRaw match {
      case Some(raw) => buildFromRaw(users, raw)
      case None =>
        Task.now(Left(s"Can't decode request from ${doc.toJson()}"))
    }
  }

  /**
   * Accepts parameters as JSON text, which is what buildRequestDocument writes, or as an embedded
   * document converted through BsonToJson. A failed conversion, a missing key or any other BSON
   * type yields "{}".
   */
  def buildParameters(doc: MDocument): String =
    doc.get[MBsonValue]("parameters") match {
      case Some(bs: MBsonString)  => bs.getValue
      case Some(bd: MBsonDocument) => BsonToJson(bd).map(_.noSpaces).getOrElse("{}")
      case _                      => "{}"
    }

  /**
   * filterEnabled makes a disabled or unknown user give None, and unparsable JSON also gives None.
   * Both collapse into the same Left, which does not say which step failed.
   */
  def buildFromRaw(users: UserDB, raw: RawQueueRequest): Task[Either[String, QueueRequest]] = {
    val ret = for {
      user <- loadUser(users, raw.user)
      json <- OptionT(Task(parse(raw.json).toOption))
    } yield QueueRequest(user, raw.chainSetId, raw.chainName, json)
    ret.value.map(_.toRight("Can't build request"))
  }

  /**
   * An absent stepCount or stopped is written as 0, which opt32 and opt64 turn back into None on
   * read. systemId is not written here.
   */
  def buildResponseDocument(jd: JobDefinition): MDocument =
    MDocument(
      "id"          -> MBsonString(jd.id.id),
      "runId"       -> MBsonInt32(jd.runId),
      "ownerId"     -> MBsonString(jd.ownerId),
      "owner"       -> MBsonString(jd.owner),
      "groups"      -> MBsonArray.fromIterable(jd.groups.map(MBsonString.apply)),
      "chainSetId"  -> MBsonString(jd.chainSetId),
      "chainName"   -> MBsonString(jd.chainName),
      "init"        -> MBsonString(jd.init.noSpaces),
      "stepCount"   -> MBsonInt32(jd.stepCount.getOrElse(0)),
      "mode"        -> MBsonString(jd.mode),
      "started"     -> MBsonInt64(jd.started),
      "lastUpdate"  -> MBsonInt64(jd.lastUpdate),
      "stopped"     -> MBsonInt64(jd.stopped.getOrElse(0L)),
      "recordCount" -> MBsonInt64(jd.recordCount),
      "description" -> MBsonString(jd.description),
      "status"      -> MBsonString(jd.status)
    )

  def buildQueueResult(doc: MDocument): Either[String, JobDefinition] = {
    val ret = for {
      id          <- doc.get[MBsonString]("id").map(_.getValue)
      // systemId is optional and defaults to "System", so it can never make the comprehension
      // fail.
      systemId    <- Some(doc.get[MBsonString]("systemId").map(_.getValue).getOrElse("System"))
      runId       <- doc.get[MBsonInt32]("runId").map(_.getValue)
      ownerId     <- doc.get[MBsonString]("ownerId").map(_.getValue)
      owner       <- doc.get[MBsonString]("owner").map(_.getValue)
      // Non-string elements of the groups array are dropped silently, and duplicate group names
      // collapse into the set.
      groups      <- doc.get[MBsonArray]("groups").map(_.getValues.asScala.collect{case x: MBsonString => x.getValue}.toSet)
      chainSetId  <- doc.get[MBsonString]("chainSetId").map(_.getValue)
      chainName   <- doc.get[MBsonString]("chainName").map(_.getValue)
      // init must hold parsable JSON text; if it does not, the whole JobDefinition fails to build.
      init        <- doc.get[MBsonString]("init").flatMap(b => parse(b.getValue).toOption)
      stepCount   <- doc.get[MBsonInt32]("stepCount").map(_.getValue)
      mode        <- doc.get[MBsonString]("mode").map(_.getValue)
      started     <- doc.get[MBsonInt64]("started").map(_.getValue)
      lastUpdate  <- doc.get[MBsonInt64]("lastUpdate").map(_.getValue)
      stopped     <- doc.get[MBsonInt64]("stopped").map(_.getValue)
      recordCount <- doc.get[MBsonInt64]("recordCount").map(_.getValue)
      description <- doc.get[MBsonString]("description").map(_.getValue)
      status      <- doc.get[MBsonString]("status").map(_.getValue)
    } yield JobDefinition(
      JobId(id),
      systemId,
      runId,
      ownerId,
      owner,
      groups,
      chainSetId,
      chainName,
      init,
      opt32(stepCount),
      mode,
      started,
      lastUpdate,
      opt64(stopped),
      recordCount,
      description,
      status
    )
    ret match {
      case Some(jd) => Right(jd)
      case None     => Left(s"Can't build JobDefinition from ${doc.toJson()}")
    }
  }

  def loadUser(users: UserDB, userId: String): OptionT[Task, User] =
    OptionT(UserDB.filterEnabled(users.getUserById(userId)))

  /**
   * Zero encodes absence, so a genuine stepCount or stopped of 0 reads back as None.
   */
  def opt32(i: Int): Option[Int]   = if (i != 0) Some(i) else None
  def opt64(i: Long): Option[Long] = if (i != 0) Some(i) else None
}
