package ambience.framework

import scala.concurrent.duration._

import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import com.typesafe.config.Config
import monix.execution.{Ack, Cancelable, Scheduler}
import monix.execution.Ack.Continue
import monix.reactive.{Observable, OverflowStrategy}
import monix.reactive.observers.Subscriber
import monix.reactive.subjects.PublishSubject
import org.bson.types.ObjectId
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Sorts}

/**
 * Events shared by the servers of one database. `addEvent` writes an event to the `EventBus`
 * collection; every server's bus (once `start`ed) reads new events each second and hands them to
 * the subscribers of `EventBus.events`, its own events included.
 */
class EventBus(mongoDB: MongoDB, config: Config, clock: Clock) extends LoggingHelper2 {
  import EventBus._

  lazy val systemId: String = config.getString("ambience.systemId")
  lazy val cltn = mongoDB.database.getCollection[Document](Collection)

  def addEvent(eventType: String, doc: Document): Unit = {
    val event = Document(
      "_id"       -> BsonObjectId(),
      "when"      -> BsonDateTime(clock.now()),
      "systemId"  -> BsonString(systemId),
      "eventType" -> BsonString(eventType),
      "doc"       -> doc.toBsonDocument)
    Observable.fromReactivePublisher(cltn.insertOne(event)).completedL
      .onErrorHandle(ex => log.error(s"Can't add event $eventType: $ex"))
      .runAsyncAndForget(Scheduler.global)
  }

  /** Reads the events added from now on, every `interval`, until cancelled. */
  def start(interval: FiniteDuration = 1.second): Cancelable = {
    @volatile var lastId = new ObjectId()
    Observable.intervalWithFixedDelay(interval, interval)
      .mapEval { _ =>
        Observable.fromReactivePublisher(cltn.find(Filters.gt("_id", lastId)).sort(Sorts.ascending("_id")))
          .map { doc =>
            lastId = doc("_id").asObjectId.getValue
            toMessage(doc)
          }
          .foreachL(msg => subject.onNext(msg))
          .onErrorHandle(ex => log.error(s"Can't read events: $ex"))
      }
      .completedL
      .runAsync(_ => ())(Scheduler.global)
  }
}

object EventBus {
  val Collection = "EventBus"

  final case class Message(when: Long, systemId: String, eventType: String, doc: Document)

  private val subject = PublishSubject[Message]()

  /**
   * The events read from now on. `events(filter, mapDepth)` gives those passing `filter`, keeping
   * at most `mapDepth` waiting for a slow subscriber (older ones are dropped).
   */
  object events extends Observable[Message] {
    def apply(filter: Message => Boolean = _ => true, mapDepth: Int = 1000): Observable[Message] =
      subject.filter(filter).asyncBoundary(OverflowStrategy.DropOld(mapDepth))

    override def unsafeSubscribeFn(subscriber: Subscriber[Message]): Cancelable =
      apply().unsafeSubscribeFn(subscriber)
  }

  def toMessage(doc: Document): Message =
    Message(
      doc.get[BsonDateTime]("when").map(_.getValue).getOrElse(0L),
      doc.get[BsonString]("systemId").map(_.getValue).getOrElse(""),
      doc.get[BsonString]("eventType").map(_.getValue).getOrElse(""),
      doc.get[BsonDocument]("doc").map(Document(_)).getOrElse(Document()))
}
