/*
 * Consumes one Kafka topic as an ETL flow step and provides the server-UI panel that edits that
 * step's settings. The step's JSON decodes to Info; build hands it to run, which looks up the
 * server's consumer config, optionally overrides the group id, and dispatches on mode to one of
 * three readers. Each reader pairs every consumed message with the latest upstream record and
 * writes the message's topic, partition, offset and timestamp onto it. The readers differ only in
 * how the payload is stored: raw bytes, a string, or JSON fields merged into the record.
 */
package ambience.etl.kafka

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.{select, text}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.kafka.KafkaConsumerConfig
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonDateTime, BsonInt32, BsonInt64, BsonNull, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

object DaemonKafkaReader extends PanelBuilder with LoggingHelper2 {
  val BytesMode = "bytes"
  val JsonMode = "json"
  val StringMode = "string"

  val ModeChoices: List[Panel.SelectChoice] = List(BytesMode, JsonMode, StringMode).map { s =>
    Panel.SelectChoice(s, Json.fromString(s))
  }

  final case class Info(
    server: String = "",
    topic: String = "",
    groupId: String = "",
    mode: String = BytesMode
  )

  val stepType: ETLStepType = ETLStepType("kafka.DaemonKafkaReader")

  /**
   * Evaluated once, when the object initialises, so the choices are the servers available at that
   * moment.
   */
  val ServerChoices: List[Panel.SelectChoice] = KafkaCategory.getAvailableServers().toList.sorted.map { s =>
    Panel.SelectChoice(s, Json.fromString(s))
  }

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = step.json
    // A decoding failure becomes a BuildError through error(step); a decoded Info is passed to the
    // partially applied run(cxt) to produce the flow.
    json.as[Info].bimap(error(step), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // Undecodable or empty step JSON falls back to Info defaults (blank fields, bytes mode), so
    // the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    val serverField = select("server", "Server", Json.fromString(info.server), ServerChoices)
    val topicField = text("topic", "Topic", info.topic)
    val modeField = select("mode", "Read As", Json.fromString(info.mode), ModeChoices)
    val groupField = text("groupId", "Group Id", info.groupId)

    Task(Panel(List(serverField, topicField, modeField, groupField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // On success the step's JSON is replaced wholesale by the re-encoded Info, so only its four
    // fields are kept.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Context)(info: Info): BsonFlow = (from: Observable[ETLRecord]) => {
    KafkaCategory.getConsumerConfig(info.server) match {
      case Some(baseConfig) =>
        // A blank group id keeps whatever group the server's base config already has.
        val config = if (info.groupId.nonEmpty) {
          baseConfig.copy(groupId = info.groupId)
        } else baseConfig

        info.mode match {
          case BytesMode  => bytesMode(cxt, config, info.topic, from)
          case JsonMode   => jsonMode(cxt, config, info.topic, from)
          case StringMode => stringMode(cxt, config, info.topic, from)
          // An unrecognised mode fails only when the flow's stream runs, not at build time.
          case mode       => Observable.raiseError(new RuntimeException(s"Unknown read mode: $mode"))
        }

      case None =>
        // An unknown server is reported through the context's logging rather than by a raised
        // error.
        cxt.logStart(from, Error(s"No Kafka server ${info.server} defined"))
    }
  }

  def bytesMode(
    cxt:    Context,
    config: KafkaConsumerConfig,
    topic:  String,
    from:   Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val kco = KafkaConsumerBuilder.createByteObservable(cxt, config, List(topic))
    // Kafka messages drive emission: each message updates the most recent upstream record, and
    // messages that arrive before upstream emits anything are dropped. A null payload is stored as
    // BsonNull.
    kco.withLatestFrom(from) { (rec, doc) =>
      doc.updated(
        "bytes" -> (if (rec.value() == null) BsonNull() else BsonBinary(rec.value())),
        "topicOffset" -> BsonInt64(rec.offset()),
        "topicPartition" -> BsonInt32(rec.partition()),
        "topic" -> BsonString(rec.topic()),
        "ts" -> BsonDateTime(rec.timestamp())
      )
    }
  }

  def jsonMode(
    cxt:    Context,
    config: KafkaConsumerConfig,
    topic:  String,
    from:   Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val kco = KafkaConsumerBuilder.createStringObservable(cxt, config, List(topic))
    kco.withLatestFrom(from) { (rec, doc) =>
      doc.updated(
        "topicOffset" -> BsonInt64(rec.offset()),
        "topicPartition" -> BsonInt32(rec.partition()),
        "topic" -> BsonString(rec.topic()),
        "ts" -> BsonDateTime(rec.timestamp()),
        "value" -> BsonString(rec.value())
      )
    }.flatMap { doc =>
      // Parse the raw value as JSON and merge its fields into the record
      doc.get[BsonString]("value") match {
        case Some(bv) =>
          // Document(...) parses the string as JSON. With ++ the parsed fields win over existing
          // keys, so a payload with a "topic" field replaces the metadata topic.
          Try(Document(bv.getValue)) match {
            case Success(extra) =>
              Observable(doc.filterKeys(_ != "value") ++ extra)
            case Failure(ex) =>
              // On a parse failure the record, minus the raw value, goes to the context's record
              // logger with a warning.
              Observable.fromTask(cxt.logRecord(doc.filterKeys(_ != "value"), LogMessage.Warn(s"Can't parse ${bv.getValue} as Json: ${ex.getMessage}")))
          }
        case _ =>
          Observable(doc)
      }
    }
  }

  def stringMode(
    cxt:    Context,
    config: KafkaConsumerConfig,
    topic:  String,
    from:   Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    val kco = KafkaConsumerBuilder.createStringObservable(cxt, config, List(topic))
    // Same pairing as bytesMode, but the payload is stored unparsed under "string".
    kco.withLatestFrom(from) { (rec, doc) =>
      doc.updated(
        "string" -> BsonString(rec.value()),
        "topicOffset" -> BsonInt64(rec.offset()),
        "topicPartition" -> BsonInt32(rec.partition()),
        "topic" -> BsonString(rec.topic()),
        "ts" -> BsonDateTime(rec.timestamp())
      )
    }
  }
}
