/*
 * Builds an ETL step that opens a Kafka consumer on a topic for each upstream record and emits a
 * copy of that record for each consumed message, with the message payload, offset and partition
 * added. Step settings are decoded from the step's JSON into Info, edited through a four-field
 * panel and saved back as JSON. The read mode decides how the payload is attached: raw bytes, a
 * string, or fields merged in from a parsed JSON document.
 */
package ambience.etl.kafka

import ambience.etl._

import ambience.etl.serverui.{PanelBuilder, PanelItem}

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.kafka._
import monix.reactive.Observable
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

object KafkaReader
  extends PanelBuilder
    with LoggingHelper2 {

  /**
   * The defaults give the blank form that buildPanel shows when the step JSON does not decode.
   */
  final case class Info(
    server: String = "",
    topic: String = "",
    groupId: String = "",
    mode: String = BytesMode
  )

  override val stepType = ETLStepType("kafka.KafkaReader")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; otherwise run supplies the flow, and no consumer
    // opens until the flow receives upstream records.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val serverField = PanelItem.select("server", "Server", Json.fromString(info.server), ServerChoices)
    val topicField = PanelItem.text("topic", "Topic", info.topic)
    val modeField = PanelItem.select("mode", "Read As", Json.fromString(info.mode), ModeChoices)
    val groupField = PanelItem.text("groupId", "Group Id", info.groupId)

    Task(Panel(List(serverField, topicField, modeField, groupField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  /**
   * An undefined server is reported through cxt.logStart instead of failing the stream; an
   * unrecognised mode raises an error in the stream.
   */
  def run(cxt: Builder.Context)(info: Info): BsonFlow = from => {
    KafkaCategory.getConsumerConfig(info.server) match {
      case Some(baseConfig) =>
        // An empty groupId keeps the group from the server's configuration; any other value
        // replaces it.
        val config = if (info.groupId.nonEmpty) {
          baseConfig.copy(groupId = info.groupId)
        }
        else {
          baseConfig
        }
        info.mode match {
          case BytesMode => bytesMode(config, info.topic, from)
          case JsonMode => jsonMode(cxt, config, info.topic, from)
          case StringMode => stringMode(config, info.topic, from)
          case _ => Observable.raiseError(new RuntimeException(s"Unknown read mode: ${info.mode}"))
        }
      case None =>
        cxt.logStart(from, LogMessage.Error(s"No Kafka server ${info.server} defined"))
    }
  }

  def bytesMode(
    config: KafkaConsumerConfig,
    topic: String,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    // A new consumer is opened for each upstream record, so the topic's messages are combined with
    // that record's fields.
    from flatMap { doc =>
      // A null message value is stored as BsonNull, since BsonBinary needs a byte array.
      KafkaConsumerObservable[Array[Byte], Array[Byte]](config, List(topic))
        .map(rec => doc.updated(
          "bytes" -> (if (rec.value == null) BsonNull() else BsonBinary(rec.value)),
          "topicOffset" -> BsonInt64(rec.offset),
          "topicPartition" -> BsonInt32(rec.partition)
        ))
    }
  }

  def jsonMode(
    cxt: Builder.Context,
    config: KafkaConsumerConfig,
    topic: String,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    from flatMap { doc =>
      KafkaConsumerObservable[Array[Byte], String](config, List(topic))
        .flatMap { rec =>
          val topicDoc =
            doc.updated("topicOffset" -> BsonInt64(rec.offset), "topicPartition" -> BsonInt32(rec.partition))
          // Parsed JSON fields are appended after the offset and partition fields; on a parse
          // failure, the logRecord result carries a warning and the message is not silently
          // dropped.
          Try(Document(rec.value)) match {
            case Success(extra) =>
              Observable(topicDoc ++ extra)
            case Failure(ex) =>
              Observable.fromTask(cxt.logRecord(topicDoc, LogMessage.Warn(s"Can't parse ${rec.value} as Json: ${ex.getMessage}")))
          }
        }
    }
  }

  def stringMode(
    config: KafkaConsumerConfig,
    topic: String,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    from flatMap { doc =>
      KafkaConsumerObservable[Array[Byte], String](config, List(topic))
        .map(rec => doc.updated(
          "string" -> BsonString(rec.value),
          "topicOffset" -> BsonInt64(rec.offset),
          "topicPartition" -> BsonInt32(rec.partition)
        ))
    }
  }

  val BytesMode = "bytes"
  val JsonMode = "json"
  val StringMode = "string"

  val ModeChoices = List(BytesMode, JsonMode, StringMode) map (
    s => Panel.SelectChoice(s, Json.fromString(s))
  )
  /**
   * The server list is read once, when the object initialises, and is sorted alphabetically.
   */
  val ServerChoices =
    (KafkaCategory.getAvailableServers().toList.sorted) map (s => Panel.SelectChoice(s, Json.fromString(s)))
}
