/*
 * Drops collections in the temp database once they have been recorded for longer than the
 * configured expiry. Construction registers onRun with the agenda and books a run one hour ahead
 * unless one is already active. Each run drops recorded names that have aged past the expiry and
 * still exist. It then saves a snapshot of the remaining names, purges old snapshots and books the
 * next run.
 */
package ambience.housekeeping

import scala.concurrent.Await
import scala.concurrent.duration.Duration as SDuration
import scala.jdk.CollectionConverters.*
import scala.util.Try

import ambience.agenda.Agenda.*
import ambience.agenda.AmbienceAgenda
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.*
import org.mongodb.scala.model.Filters

class TempCleaner(mongoDB: MongoDB, clock: Clock, agenda: AmbienceAgenda) extends LoggingHelper2:

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Read as a duration and held in milliseconds; run divides by 60000 only for the log line.
   */
  val ExpiryInterval: Long = mongoDB.sysConfig.config.getDuration("ambience.temp-cleaner.expiry").toMillis

  val BatchSize: Int = mongoDB.sysConfig.config.getInt("ambience.temp-cleaner.batch-size")

  val listenerId: ListenerId = ListenerId("TempCleaner")

  val cltn = mongoDB.database.getCollection("TempCleaner")

  agenda.add(Listener(listenerId, onRun))

  // Runs once at construction; failures are only logged, so the instance can exist with no run
  // booked.
  schedule().runToFuture.recover { case ex: Exception => log.error(s"Error caught in init: $ex", ex) }

  def onRun(item: Item): Try[Result] = Try(run())

  private def schedule(): Task[Unit] =
    for {
      _      <- taskInfo("Scheduling...")
      active <- agenda.isActive(listenerId)
      _      <- if (!active) addSchedule() else taskInfo("There is already a scheduled activity recorded")
    } yield ()

  private def addSchedule(): Task[ItemId] =

    log.info(s"Adding scheduled activity to run in 60 minutes")

    val when = EpochMinute.now.addHours(1)

    agenda.notify(when, listenerId, Json.fromFields(List.empty))

  def run(): Result =

    log.info(s"Running with expiry ${ExpiryInterval / 60000} mins")

    // Order matters: the new snapshot leaves out names just dropped, and old snapshots are purged
    // only after their names were read. The purge cutoff is one minute before the expiry cutoff,
    // so with a 60-minute expiry at 12:00, snapshots before 11:00 are read but only those before
    // 10:59 are deleted.
    val tresult =
      for {
        recorded <- buildExpired()
        names    <- currentCollections()
        expired  <- Task(recorded.intersect(names))
        _        <- deleteExpired(expired.toSeq)
        doc      <- buildDoc(names -- expired)
        _        <- removeIds(BsonDateTime(clock.now - ExpiryInterval - 60000))
        _        <- Observable.fromReactivePublisher(cltn.insertOne(doc)).completedL
        _        <- schedule()
      } yield Result(Json.obj("counted" -> Json.fromInt(names.size), "removed" -> Json.fromInt(expired.size)))

    // Blocks the agenda's calling thread until the chain finishes; a failing step throws here,
    // onRun turns it into a failed Try, and the later schedule() call is skipped.
    val result = Await.result(tresult.runToFuture, SDuration.Inf)

    log.info(s"Result: ${result.value.noSpaces}")

    result

  def buildExpired(): Task[Set[String]] =
    val expiry  = BsonDateTime(clock.now - ExpiryInterval)
    val expired = Observable.fromReactivePublisher(cltn.find(Filters.lt("ts", expiry))).flatMap(doc => buildExpired(doc))

    expired.toListL.map(_.toSet)

  def currentCollections(): Task[Set[String]] =
    Observable.fromReactivePublisher(mongoDB.temp.listCollectionNames()).toListL.map(_.toSet)

  def buildDoc(names: Set[String]): Task[Document] =
    Task.now(Document("ts" -> BsonDateTime(clock.now), "names" -> BsonArray.fromIterable(names.toSeq.map(BsonString(_)))))

  def buildExpired(doc: Document): Observable[String] =
    val names = for {
      bsonNames <- doc.get[BsonArray]("names").map(_.getValues.asScala.toSeq)
      // Non-string array entries are skipped, and a document without a names array contributes
      // nothing.
      names = for { case bsonName: BsonString <- bsonNames } yield bsonName.getValue
    } yield names

    Observable.fromIterable(names.getOrElse(Seq.empty))

  def deleteExpired(names: Seq[String]): Task[Unit] =
    // Batches run one after another while drops within a batch run in parallel; with BatchSize 10,
    // 25 names go as 10, 10 and 5.
    names.splitAt(BatchSize) match
      case (first, rest) =>
        for {
          _ <- deleteExpiredBatch(first)
          _ <- if (rest.nonEmpty) deleteExpired(rest) else Task.unit
        } yield ()

  def deleteExpiredBatch(names: Seq[String]): Task[Unit] =
    Task.parSequence { names.map(drop) }.map(_ => ())

  def drop(name: String): Task[Unit] =
    Observable.fromReactivePublisher(mongoDB.temp.getCollection(name).drop()).completedL

  def removeIds(expiry: BsonDateTime): Task[Unit] =
    Observable
      .fromReactivePublisher(cltn.deleteMany(Filters.lt("ts", expiry)))
      .map(reply => if (reply.getDeletedCount > 0) log.info(s"Removed ${reply.getDeletedCount} TempCleaner records"))
      .completedL

  def taskInfo(msg: => String): Task[Unit] = Task { log.info(msg) }
end TempCleaner
