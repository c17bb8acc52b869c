/*
 * Prunes the configured MongoDB collections in two phases. Each run deletes documents whose _id is
 * at or below the id recorded on the previous run, then records each collection's current highest
 * _id for the next run, so a document survives at least one interval. If any collections are
 * configured, construction waits five minutes, registers onRun with the agenda and schedules a run
 * unless one is already active. Each run reschedules itself.
 */
package ambience.housekeeping

import ambience.agenda.AmbienceAgenda
import ambience.agenda.Agenda._
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonObjectId

import scala.jdk.CollectionConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.Try
import org.mongodb.scala.model.{Filters, Sorts}

class CollectionCleaner(mongoDB: MongoDB, clock: Clock, agenda: AmbienceAgenda) extends LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.global
  val listenerId = ListenerId("CollectionCleaner")
  /**
   * An empty list skips all setup, so no run is ever scheduled.
   */
  val cltns: List[String] = mongoDB.sysConfig.config.getStringList("ambience.collection-cleaner.collections").asScala.toList

  private var lastRun   = 0L
  /**
   * Held only in memory and empty at start, so the first run after startup deletes nothing.
   */
  private var state: Map[String, BsonObjectId] = Map.empty

  if (cltns.nonEmpty) {
    val steps: Task[Unit] = for {
      _ <- Task.sleep(5 minutes)
      _ <- taskInfo(s"Setting up cleaner for ${cltns.sorted.mkString(",")}")
      _ <- Task(agenda.add(Listener(listenerId, onRun)))
      _ <- schedule()
    } yield ()

    // Setup runs in the background and the constructor returns at once; a failure is only logged.
    steps.runToFuture.recover({case ex: Exception => log.error(s"Error caught in init: $ex", ex)})
  } else {
    log.info("No collections defined for cleaning")
  }

  /**
   * Wrapping in Try turns any exception from run into a Failure for the agenda.
   */
  def onRun(item: Item): Try[Result] = Try(run())

  private def schedule(): Task[Unit] = for {
    _            <- taskInfo("Scheduling...")
    // Checking first keeps repeated scheduling from stacking up duplicate runs.
    isActivePrev <- agenda.isActive(listenerId)
    _            <- if (!isActivePrev) addSchedule() else taskInfo("There is already a scheduled activity recorded")
  } yield ()

  private def addSchedule(): Task[ItemId] = {
    log.info("Adding scheduled activity to run in 60 minutes")
    agenda.notify(EpochMinute.now.addHours(1), listenerId, Json.fromFields(Nil))
  }

  def run(): Result = {
    log.info("Running")
    val now = clock.now()
    log.info(s"Bumped lastRun from $lastRun to $now")
    lastRun = now

    // Delete up to the previously recorded ids, then record the latest id of each collection
    val pairs: Observable[(String, BsonObjectId)] = for {
      // Cleanup must read the old state before getLatest builds the new one; reversing this would
      // delete the ids just recorded.
      delCount <- Observable.fromTask(cleanup(state))
      _        <- Observable.now(log.info(s"Deleted $delCount records in total"))
      cltn     <- Observable.fromIterable(cltns)
      // An empty collection yields no pair, so it drops out of the next state and is not cleaned
      // next run.
      pair     <- getLatest(cltn)
    } yield pair

    val tresult: Task[Result] = for {
      newState <- pairs.toListL.map(_.toMap)
      _        <- Task.now(setState(newState))
      _        <- schedule()
      // Counts recorded collections, not deleted documents: three configured with one empty gives
      // 2.
      result   <- Task.now(Result(Json.obj("counted" -> Json.fromInt(state.size))))
    } yield result

    // Blocks the calling thread until the whole run finishes.
    Await.result(tresult.runToFuture(Scheduler.global), scala.concurrent.duration.Duration.Inf)
  }

  def setState(newState: Map[String, BsonObjectId]): Unit = {
    log.info(s"newState: $newState")
    state = newState
  }

  def cleanup(currentState: Map[String, BsonObjectId]): Task[Long] = {
    val all: Observable[Long] = for {
      (cltnName, id) <- Observable.fromIterable(currentState.toList)
      _        <- Observable.now(log.info(s"Cleaning up $cltnName $id"))
      cltn     <- Observable.now(mongoDB.database.getCollection(cltnName))
      // lte includes the recorded document itself.
      delCount <- Observable.fromReactivePublisher(cltn.deleteMany(Filters.lte("_id", id)).map(dr => dr.getDeletedCount))
      _        <- Observable.now(log.info(s"Deleted $delCount from $cltnName"))
    } yield delCount

    // Empty state yields no deletes and a sum of 0.
    all.toListL.map(_.sum)
  }

  def getLatest(cltnName: String): Observable[(String, BsonObjectId)] = {
    val cltn = mongoDB.database.getCollection(cltnName)
    for {
      doc    <- Observable.fromReactivePublisher(cltn.find().sort(Sorts.descending("_id")).limit(1))
      objId  <- Observable.fromIterable(doc.get[BsonObjectId]("_id"))
    } yield cltnName -> objId
  }

  def taskInfo(msg: => String): Task[Unit] = Task(log.info(msg))
}
