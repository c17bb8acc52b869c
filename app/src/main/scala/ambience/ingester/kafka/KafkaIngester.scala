/*
 * Copies every record of one Kafka topic into a MongoDB collection, one document per record, under
 * start, pause and resume control. Start and resume each subscribe to the shared consumer
 * observable, cut off by the pauser subject. Pause sets the status and signals that subject. The
 * status is a plain mutable field written by these tasks and by the failure handler. The companion
 * builds a Structure from Typesafe config or JSON, returning the error text on Left.
 */
package ambience.ingester.kafka

import ambience.ingester.IngestionController
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb
import com.typesafe.config.Config
import io.circe.Json
import monix.execution.Scheduler
import monix.kafka.{Deserializer, KafkaConsumerConfig, KafkaConsumerObservable}
import monix.reactive.subjects.PublishSubject
import org.apache.kafka.clients.consumer.ConsumerRecord
import ambience.etl.kafka.KafkaCategory
import ambience.etl.mongodb.ConnectionPool
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.Document

import scala.util.Try
import io.circe.generic.auto.*
import ambience.ingester.IngestionController.Failed
import ambience.ingester.IngestionController.NotStarted
import ambience.ingester.IngestionController.Paused
import ambience.ingester.IngestionController.Running
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonNull
import monix.eval.Task
import monix.reactive.Observable

class KafkaIngester(structure: KafkaIngester.Structure)
extends IngestionController with LoggingHelper2:

  type PayLoad = ConsumerRecord[Array[Byte], Array[Byte]]

  /**
   * Starts as NotStarted and changes only through start, pause, resume or a stream failure in
   * launch.
   */
  private var _status: IngestionController.Status = NotStarted

  /**
   * Being lazy, an unknown database throws only when the first record is written, not when the
   * ingester is built.
   */
  lazy val targetDB = ConnectionPool.getPool(structure.database).getOrElse(throw new RuntimeException(s"database ${structure.database} not found"))
  lazy val cltn: mongodb.RichMongoCollection = mongodb.RichMongoCollection(targetDB.getCollection(structure.collection))

  val name = structure.name

  /**
   * Unlike targetDB, this is evaluated at construction, so an unknown server makes the constructor
   * throw.
   */
  val kafkaConfig = KafkaCategory.getConsumerConfig(structure.server).getOrElse(throw new RuntimeException("Bad config"))

  val consumer: KafkaConsumerObservable[Array[Byte], Array[Byte], PayLoad] =
    KafkaConsumerObservable[Array[Byte], Array[Byte]](kafkaConfig, List(structure.topic))(
      Deserializer.forByteArray,
      Deserializer.forByteArray
    )

  /**
   * A PublishSubject reaches only current subscribers, so a pause before any start, or between
   * pause and resume, signals nobody.
   */
  val pauser: PublishSubject[Unit] = PublishSubject[Unit]()

  override def start: Task[Unit] =
    Task{
      _status = Running
      // Each call subscribes afresh, and the returned Task finishes once the stream is launched,
      // not when ingestion ends. Stream failures never reach the caller; they are reported to the
      // scheduler and set the status to Failed; resume can subscribe again.
      launch()
    }

  private def launch(): Unit =
    // When pauser emits, takeUntil completes the stream normally, so doOnFinish gets None and the
    // status stays Paused.
    run(consumer.takeUntil(pauser))
      .doOnFinish {
        case Some(e) => Task { _status = Failed; Scheduler.global.reportFailure(e) }
        case None => Task.unit
      }
      .runToFuture(Scheduler.global)

  override def pause: Task[Unit] =
    Task {
      _status = Paused
      pauser.onNext(())
    }

  override def resume: Task[Unit] =
    Task {
      _status = Running
      launch()
    }

  override def status: Task[IngestionController.Status] =
    Task(_status)

  /**
   * mapEval awaits each insert before taking the next record, so records are written in arrival
   * order. A failed insert ends the stream with that error.
   */
  def run(ob: Observable[PayLoad]): Task[Unit] =
    ob.mapEval{ rec =>
      // The added field records when the record was ingested, not the Kafka record's own
      // timestamp.
      val now = BsonDateTime(System.currentTimeMillis)
      // A null key or value is stored as BSON null, and anything else as raw binary.
      val doc = Document(
        "topic" -> BsonString(rec.topic),
        "topicOffset" -> BsonInt64(rec.offset),
        "topicPartition" -> BsonInt32(rec.partition),
        "key" -> (if rec.key == null then BsonNull() else BsonBinary(rec.key)),
        "bytes" -> (if rec.value == null then BsonNull() else BsonBinary(rec.value)),
        "added" -> now
      )

      cltn.insertOneT(doc).void
    }.completedL

object KafkaIngester:

  final case class Structure(
    name: String,
    server: String,
    topic: String,
    database: String,
    collection: String
  )

  /**
   * Try also catches missing or wrongly typed keys. For example, a config without "topic" yields
   * Left with the exception text.
   */
  def structureFromConfig(config: Config): Either[String, Structure] =
    Try {
      val name = config.getString("name")
      val server = config.getString("server")
      val topic = config.getString("topic")
      val database = config.getString("database")
      val collection = config.getString("collection")

      Structure(name, server, topic, database, collection)
    }.toEither.left.map(_.toString)

  def structureFromJson(json: Json): Either[String, Structure] =
    // The decoder is derived by circe generic auto, so the JSON field names must match the
    // Structure parameters.
    json.as[Structure].left.map(_.toString)
