package ambience.agenda

import java.util.concurrent.ConcurrentHashMap

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt64, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, FindOneAndUpdateOptions, ReturnDocument, Sorts, Updates}

import Agenda._

/**
 * Runs scheduled items at their minute. Items are kept in the `Agenda` collection, so they survive
 * restarts and are shared by the servers of one database: each due item is claimed by one server
 * (pending -> running) and its result recorded (done/failed). A server only runs items whose
 * listener it has; `start` checks for due items every minute.
 */
class AmbienceAgenda(mongoDB: MongoDB, clock: Clock) extends LoggingHelper2 {
  val Pending = "pending"
  val Running = "running"
  val Done    = "done"
  val Failed  = "failed"

  private val listeners = new ConcurrentHashMap[ListenerId, Listener]().asScala

  lazy val cltn = mongoDB.database.getCollection[Document]("Agenda")

  /** Listeners block while they work, so they run on the io scheduler. */
  lazy val io: Scheduler = Scheduler.io("agenda")

  def add(listener: Listener): Unit = {
    log.info(s"Adding listener ${listener.listenerId.value}")
    listeners.put(listener.listenerId, listener)
  }

  /** Whether an item for the listener waits to run. */
  def isActive(listenerId: ListenerId): Task[Boolean] =
    Observable.fromReactivePublisher(
      cltn.find(Filters.and(Filters.eq("listenerId", listenerId.value), Filters.eq("status", Pending))).limit(1)
    ).firstOptionL.map(_.isDefined)

  /** Schedules the listener to run at minute `when` with `state`. */
  def notify(when: EpochMinute, listenerId: ListenerId, state: Json): Task[ItemId] = {
    val id = BsonObjectId()
    val doc = Document(
      "_id"        -> id,
      "when"       -> BsonInt64(when.value),
      "listenerId" -> BsonString(listenerId.value),
      "state"      -> BsonString(state.noSpaces),
      "status"     -> BsonString(Pending),
      "created"    -> BsonDateTime(clock.now())
    )
    Observable.fromReactivePublisher(cltn.insertOne(doc)).completedL.map(_ => ItemId(id.getValue.toHexString))
  }

  /**
   * Runs, one after another, the items due by minute `now` whose listener this server has. Items
   * that listeners schedule while running wait for the next call.
   */
  def runDue(now: EpochMinute): Task[Int] =
    dueIds(now).flatMap { ids =>
      Task.traverse(ids)(id => claim(id).flatMap {
        case Some(doc) => runItem(doc).map(_ => 1)
        case None      => Task.now(0)
      }).map(_.sum)
    }

  /** Checks for due items every minute until cancelled. */
  def start(): Cancelable =
    Observable.intervalAtFixedRate(1.minute, 1.minute)
      .mapEval(_ => runDue(EpochMinute.fromMillis(clock.now())).onErrorHandle { ex =>
        log.error(s"Error running agenda: $ex", ex)
        0
      })
      .completedL
      .runAsync(_ => ())(Scheduler.global)

  private def dueIds(now: EpochMinute): Task[List[BsonObjectId]] =
    if (listeners.isEmpty) Task.now(Nil)
    else {
      val filter = Filters.and(
        Filters.eq("status", Pending),
        Filters.lte("when", BsonInt64(now.value)),
        Filters.in("listenerId", listeners.keys.map(_.value).toSeq: _*))
      Observable.fromReactivePublisher(cltn.find(filter).sort(Sorts.ascending("when")))
        .map(doc => BsonObjectId(doc("_id").asObjectId.getValue))
        .toListL
    }

  /** Marks the item running, unless another server has taken it. */
  private def claim(id: BsonObjectId): Task[Option[Document]] = {
    val update = Updates.combine(Updates.set("status", Running), Updates.set("started", BsonDateTime(clock.now())))
    val options = FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER)
    Observable.fromReactivePublisher(
      cltn.findOneAndUpdate(Filters.and(Filters.eq("_id", id), Filters.eq("status", Pending)), update, options)
    ).firstOptionL
  }

  private def runItem(doc: Document): Task[Unit] = {
    val item = toItem(doc)
    val outcome = listeners.get(item.listenerId) match {
      case Some(listener) =>
        Task(listener.onRun(item)).executeOn(io).map {
          case Success(result) => Done -> result.value
          case Failure(ex) =>
            log.error(s"Agenda item ${item.id.value} for ${item.listenerId.value} failed: $ex", ex)
            Failed -> Json.fromString(String.valueOf(ex))
        }
      case None => Task.now(Failed -> Json.fromString("No listener"))
    }
    outcome.flatMap { case (status, result) =>
      val update = Updates.combine(
        Updates.set("status", status),
        Updates.set("result", BsonString(result.noSpaces)),
        Updates.set("finished", BsonDateTime(clock.now())))
      Observable.fromReactivePublisher(cltn.updateOne(Filters.eq("_id", doc("_id")), update)).completedL
    }
  }

  private def toItem(doc: Document): Item =
    Item(
      ItemId(doc("_id").asObjectId.getValue.toHexString),
      EpochMinute(doc("when").asInt64.getValue),
      ListenerId(doc("listenerId").asString.getValue),
      doc.get[BsonString]("state").flatMap(s => parse(s.getValue).toOption).getOrElse(Json.Null)
    )
}
