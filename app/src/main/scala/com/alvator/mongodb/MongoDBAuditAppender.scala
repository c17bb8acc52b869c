/*
 * Stores audit messages in the "LogAudit" collection of the logs database and converts them
 * between case classes and BSON. The companion object builds each document, adding a timestamp,
 * the run id and the process id, and `fromMongoDocument` reads back the fields that
 * `toMongoDocument` writes from the message. The class starts index creation when it is
 * constructed, and `append` inserts each message as a fire-and-forget task that logs failures
 * instead of throwing.
 */
package com.alvator.mongodb

import com.alvator.api.AuditAPI._
import com.alvator.arch.info.JavaPID
import com.alvator.arch.{Elixir, LoggingHelper2, SystemConfig}
import monix.execution.Scheduler
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Indexes

import java.lang.{System => JSystem}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

object MongoDBAuditAppender {
  val Collection    = "LogAudit"
  private val pid: BsonString                = new BsonString(JavaPID.value)
  private val pidMachine: Option[BsonString] = BsonUtils.pidMachine(pid)

  /**
   * Lazy, so the run id is looked up in Elixir only when the first document is built, not when the
   * object initializes.
   */
  lazy private val runValue = new BsonInt32(Elixir.get[com.alvator.arch.info.RunInfo].runId)

  def toMongoDocument(am: AuditMessage): Document = {
    val doc: BsonDocument = new BsonDocument
    doc.append("user"     , new BsonString(am.user))
    DBUtils.appendTimestamp(doc, JSystem.currentTimeMillis())
    doc.append("run"      , runValue)
    doc.append("pid"      , pid)
    // When `BsonUtils` gives no machine value, the field is left out entirely.
    pidMachine.foreach(s => doc.append("pidMachine", s))
    doc.append("module"   , new BsonString(am.component.module))
    doc.append("component", new BsonString(am.component.component))
    doc.append("success"  , new BsonBoolean(am.action.success))
    // One id is stored as a string and several as an array, so the type of "object" varies;
    // `buildAuditObject` undoes this.
    am.action.obj match {
      case AuditId(obj)   =>
        doc.append("object", new BsonString(obj))
      case AuditIds(list) =>
        doc.append("object", buildArray(list))
    }
    doc.append("verb"     , new BsonString(am.action.verb))
    am.action.info.foreach { i => doc.append("info", new BsonString(i)) }
    // Empty extras are omitted; `fromMongoDocument` turns a missing "extras" back into an empty
    // map.
    if (am.action.extras.nonEmpty) {
      doc.append("extras", DBUtils.toBsonMap(am.action.extras))
    }
    Document(doc)
  }

  def buildArray(identifiers: List[String]): BsonArray = {
    org.mongodb.scala.bson.BsonArray.fromIterable(identifiers.map(identifier => org.mongodb.scala.bson.BsonString(identifier)))
  }

  /**
   * Required fields use `apply` and `asX`, so a missing or wrongly typed field throws instead of
   * taking a default.
   */
  def fromMongoDocument(doc: Document): AuditMessage = {
    val user      = doc("user")     .asString .getValue
    val module    = doc("module")   .asString .getValue
    val component = doc("component").asString .getValue
    val success   = doc("success")  .asBoolean.getValue
    val obj       = buildAuditObject(doc("object"))
    val verb      = doc("verb")     .asString .getValue
    val info      =  doc.get("info"). map(_.asString.getValue)
    val extras    =  doc.get("extras").map(DBUtils.toMap).getOrElse(Map.empty)
    AuditMessage(user, Component(module, component),
                 Action(success, obj, verb, info, extras))
  }

  /**
   * Example: ["a", 3, "b"] gives AuditIds(List("a", "b")) because `collect` drops non-strings,
   * while any non-string, non-array value becomes a single id holding its compact JSON.
   */
  def buildAuditObject(b: BsonValue): AuditObject = {
    b match {
      case s: BsonString =>
        AuditId(s.getValue)
      case a: BsonArray  =>
        AuditIds(a.getValues.asScala.toList.collect { case s: BsonString => s.getValue } )
      case x: BsonValue  =>
        AuditId(BsonTransform.toJson(x).noSpaces)
    }
  }
}

class MongoDBAuditAppender(mongoDB: MongoDB) extends AuditAppender with LoggingHelper2 {

  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  // Runs before the lazy `eventsCollection` below is declared; first access inside `initIndexes`
  // initializes it.
  initIndexes()

  import MongoDBAuditAppender._

  def initIndexes(): Unit = {
    val task = for {
      _ <- eventsCollection.createIndexT(Indexes.ascending("when.timestamp"))
      _ <- eventsCollection.createIndexT(Indexes.ascending("when.date"))
      _ <- eventsCollection.createIndexT(Indexes.ascending("component"))
      _ <- eventsCollection.createIndexT(Indexes.ascending("run"))
      _ <- eventsCollection.createIndexT(Indexes.ascending("module"))
    } yield ()
    // Index failures are only printed, and the constructor does not wait for the indexes to be
    // built.
    task.onErrorHandle(ex => println("Error configuring log audit indexes: " + ex)).
      runAsyncAndForget(Scheduler.global)
  }
  lazy private val eventsCollection = new RichMongoCollection(mongoDB.logs.getCollection(Collection))
  lazy         val config: SystemConfig = mongoDB.sysConfig

  /**
   * Returns at once; a failed insert is only logged, so the caller never learns that an audit
   * entry was lost.
   */
  def append(access: AuditMessage): Unit = {
    eventsCollection.insertOneT(MongoDBAuditAppender.toMongoDocument(access)).void.
      onErrorRecover { case e => log.error("Error writing audit: " + e) }.
      runAsyncAndForget(Scheduler.global)
  }
}
