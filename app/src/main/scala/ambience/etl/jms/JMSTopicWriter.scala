/*
 * Publishes each incoming BSON document to a JMS topic, as a bytes, JSON or string message,
 * according to the step's JSON settings. build decodes the settings into Info and passes them to
 * run, which picks the flow for the mode. Each flow opens a connection through buildConnection,
 * sends the documents without forwarding them, and then emits one summary document with its
 * counters. buildPanel and savePanel turn the same Info into an editing panel and back. When no
 * server matches, the input passes through unchanged.
 */
package ambience
package etl
package jms

// Elixir Modules

import com.alvator.arch.{LogMessage, LoggingHelper2}

// Panel Modules

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

// Monix Modules

import monix.eval.Task
import monix.reactive.Observable

// Bson Modules

import org.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.{BsonInt32, BsonInt64}

// Import Json Modules

import io.circe.Json

// Mongo Modules

import org.mongodb.scala.bson.collection.immutable.Document

// Jms Modules

import javax.jms.{MessageProducer, Topic, TopicConnection, TopicSession}

// Scala Modules

import cats.implicits._
import scala.util.Try

object JMSTopicWriter extends PanelBuilder with LoggingHelper2 {
  override val stepType = ETLStepType("jms.JMSTopicWriter")

  /**
   * Every field has a default, so an empty JSON object decodes to an empty server and topic in
   * bytes mode.
   */
  final case class Info(server: String = "", topic: String = "", mode: String = BytesMode)
  val BytesMode  = "bytes"
  val JsonMode   = "json"
  val StringMode = "string"

  import io.circe.generic.auto._
  import io.circe.syntax._
  import PanelItem._

  val ModeChoices = List(BytesMode, JsonMode, StringMode).map(item =>
    Panel.SelectChoice(item, Json.fromString(item)))

  /**
   * Computed once, when the object is initialised, and sorted alphabetically, so servers that
   * appear later are not offered in the select.
   */
  val ServerChoices =
    JMSCategory.getAvailableServers().toList.sorted.map { server =>
      Panel.SelectChoice(server, Json.fromString(server))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError. On success the flow is built but no connection is
    // opened until it is applied to an input.
    step.json.as[Info].left.map(err => error(step, err)).map(run(cxt)(_))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or unreadable settings fall back to the defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val serverField = select("server", "Server", Json.fromString(info.server), ServerChoices)
    val topicField = text("topic", "Topic", info.topic)
    val modeField = select("mode", "Write As", Json.fromString(info.mode), ModeChoices)
    Task(Panel(List(serverField, topicField, modeField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] =
    Task {
      // On success the step's json is replaced by the re-encoded Info, which always holds all
      // three fields.
      results.as[Info].left.map(_.message).map { info =>
        step.copy(json = info.asJson)
      }
    }

  def run(cxt: Builder.Context)(info: Info): BsonFlow = info.mode match {
    case JsonMode   => runJson(cxt)(info)
    case BytesMode  => runBytes(cxt)(info)
    case StringMode => runString(cxt)(info)
    // An unrecognised mode sends nothing and returns the input untouched.
    case _          => (from) => from
  }

  def runBytes(cxt: Builder.Context)(info: Info): BsonFlow = (from) => {
    val logger = new JMSCategory.Logger(cxt)
    buildConnection(info) match {
      case Some(conn) =>
        logger.log(LogMessage.Info("Connected"))
        // These counters are mutated inside flatMap and read by summary. The concatenation
        // subscribes to summary only after the input completes, so it sees the final values. For
        // example, binaries of 3 and 5 bytes plus one document without "bytes" give sentRecords 2,
        // totalBytes 8 and skippedRecords 1.
        var count        = 0
        var total        = 0L
        var skipped      = 0
        // Emitted after the input completes: closes the connection and reports the totals
        val summary = Task {
          logger.log(LogMessage.Info("Closing Connection"))
          // The connection is closed here and again by guarantee. Connection.close ignores any
          // failure from the repeated call.
          conn.close()
          Document("sentRecords"    -> BsonInt32(count),
            "totalBytes"      -> BsonInt64(total), "skippedRecords"   -> BsonInt32(skipped))
        }
        (from.flatMap { doc =>
          // Only a "bytes" field holding a BSON binary is sent. A missing field, or one of another
          // type, counts as skipped.
          doc.get[BsonBinary]("bytes") match {
            case Some(bytes) =>
              val msg = conn.session.createBytesMessage
              logger.log(LogMessage.Debug(s"Writing ${bytes.getData.length} bytes"))
              msg.writeBytes(bytes.getData)
              conn.producer.send(msg)
              count += 1
              total += bytes.getData.length
            case None        => skipped += 1
          }
          Observable.empty
        } ++ Observable.fromTask(summary)).guarantee(Task(conn.close()))
      case None =>
        logger.log(LogMessage.Error(s"No JMS server ${info.server} defined"))
        // Without a connection the documents pass through and no summary is emitted.
        from
    }
  }

  def runJson(cxt: Builder.Context)(info: Info): BsonFlow = (from) => {
    val logger = new JMSCategory.Logger(cxt)
    buildConnection(info) match {
      case Some(conn) =>
        logger.log(LogMessage.Info("Connected"))
        var count        = 0
        val summary = Task {
          logger.log(LogMessage.Info("Closing Connection"))
          conn.close()
          Document("count"    -> BsonInt32(count))
        }
        (from.flatMap { doc =>
          // The whole document is serialised, so no document is ever skipped.
          val txt = doc.toJson
          logger.log(LogMessage.Debug(s"Writing json ${txt}"))
          val msg = conn.session.createTextMessage(txt)
          conn.producer.send(msg)
          count += 1
          Observable.empty
        } ++ Observable.fromTask(summary)).guarantee(Task(conn.close()))
      case None =>
        logger.log(LogMessage.Error(s"No JMS server ${info.server} defined"))
        from
    }
  }

  def runString(cxt: Builder.Context)(info: Info): BsonFlow = (from) => {
    val logger = new JMSCategory.Logger(cxt)
    buildConnection(info) match {
      case Some(conn) =>
        logger.log(LogMessage.Info("Connected"))
        var count        = 0
        var skipped      = 0
        val summary = Task {
          logger.log(LogMessage.Info("Closing Connection"))
          conn.close()
          Document("sentRecords"    -> BsonInt32(count),
            "skippedRecords"   -> BsonInt32(skipped))
        }
        (from.flatMap { doc =>
          // Needs a "string" field holding a BSON string, otherwise the document is counted as
          // skipped.
          doc.get[BsonString]("string") match {
            case Some(txt) =>
              logger.log(LogMessage.Debug(s"Writing string ${txt.getValue}"))
              val msg = conn.session.createTextMessage(txt.getValue)
              conn.producer.send(msg)
              count += 1
            case None      => skipped += 1
          }
          Observable.empty
        } ++ Observable.fromTask(summary)).guarantee(Task(conn.close()))
      case None =>
        logger.log(LogMessage.Error(s"No JMS server ${info.server} defined"))
        from
    }
  }

  final case class Connection(connection: TopicConnection,
    session: TopicSession,
    topic: Topic,
    producer: MessageProducer) {
    // Each resource is closed on its own, ignoring failures
    def close(): Unit = {
      Try(producer.close)
      Try(session.close)
      Try(connection.close)
    }
  }

  def buildConnection(info: Info): Option[Connection] = {
    JMSCategory.getTopicConnection(info.server) match {
      case Some(connection) =>
        // The session is non-transacted, so each send is delivered without a commit.
        val session    = connection.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE)
        val topic      = session.createTopic(info.topic)
        val producer   = session.createProducer(topic)
        Some(Connection(connection, session, topic, producer))
      case None       => None
    }
  }
}
