/*
 * Drives the two housekeeping cleaners through the program's agenda instead of waiting for real
 * time. Each test first forces TestPlatform.started, seeds MongoDB through the blocking insert,
 * count and tempNames helpers, and then makes the agenda run what is due at a chosen minute.
 */
package ambience

import scala.concurrent.duration._

import ambience.agenda.Agenda.{EpochMinute, Listener, ListenerId}
import ambience.agenda.AmbienceAgenda
import ambience.housekeeping.CollectionCleaner
import com.alvator.arch.{Clock, Elixir}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import TestPlatform._

class HousekeepingTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  def run[A](t: Task[A]): A = t.runSyncUnsafe(30.seconds)

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val agenda  = Elixir.get[AmbienceAgenda]

  def insert(db: org.mongodb.scala.MongoDatabase, cltn: String, doc: Document): Unit =
    run(Observable.fromReactivePublisher(db.getCollection[Document](cltn).insertOne(doc)).completedL)

  def count(db: org.mongodb.scala.MongoDatabase, cltn: String): Long =
    run(Observable.fromReactivePublisher(db.getCollection[Document](cltn).countDocuments()).firstL)

  def tempNames: Set[String] =
    run(Observable.fromReactivePublisher(mongoDB.temp.listCollectionNames()).toListL).toSet

  test("the agenda's hourly run of the temp cleaner drops temp collections past their expiry") {
    started
    insert(mongoDB.temp, "old-result", Document("a" -> 1))
    insert(mongoDB.temp, "new-result", Document("a" -> 1))
    // a snapshot just past the 24 hours expiry that saw old-result
    val ts = System.currentTimeMillis - 24 * 3600000L - 1000
    // The timestamp is 86,401,000 ms before now (24 × 3,600,000 + 1,000), so the snapshot has
    // expired when the cleaner runs; only old-result is named in it, so only old-result may go.
    insert(mongoDB.database, "TempCleaner", Document("ts" -> BsonDateTime(ts), "names" -> BsonArray(BsonString("old-result"))))
    // the cleaner schedules itself at start, an hour ahead
    val listenerId = ListenerId("TempCleaner")
    // Polls every 100 ms with no bound of its own; only the munit timeout ends it.
    while (!run(agenda.isActive(listenerId))) Thread.sleep(100)

    // One hour ahead reaches the cleaner's self-scheduled run, and exactly one listener fires.
    assertEquals(run(agenda.runDue(EpochMinute.now.addHours(1))), 1)
    assertEquals(tempNames.intersect(Set("old-result", "new-result")), Set("new-result"))
    // it has scheduled its next run
    assert(run(agenda.isActive(listenerId)))
  }

  test("the agenda's runs of the collection cleaner delete what was written before the previous run") {
    started
    val cleaner = new CollectionCleaner(mongoDB, Elixir.get[Clock], agenda)
    // the cleaner adds its listener five minutes after it starts; the test does not wait for that
    agenda.add(Listener(cleaner.listenerId, cleaner.onRun))
    // Queues a run for this minute, then runs what is due, returning how many listeners ran.
    def runNow(): Int = {
      run(agenda.notify(EpochMinute.now, cleaner.listenerId, Json.obj()))
      run(agenda.runDue(EpochMinute.now))
    }
    insert(mongoDB.database, "CleanMe", Document("n" -> 1))
    // There is no earlier run yet, so the document n=1 stays; the second run then removes n=1 and
    // keeps n=2.
    assertEquals(runNow(), 1)
    assertEquals(count(mongoDB.database, "CleanMe"), 1L)
    insert(mongoDB.database, "CleanMe", Document("n" -> 2))
    assertEquals(runNow(), 1)
    assertEquals(count(mongoDB.database, "CleanMe"), 1L)
  }
}
