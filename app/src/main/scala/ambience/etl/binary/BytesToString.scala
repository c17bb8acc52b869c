/*
 * Decodes a binary field of each ETL record into a string written to another field. build parses
 * the step's JSON into Info and passes it to run, which checks that all three settings are
 * non-empty before mapping records. The per-record run decodes one record at a time. buildPanel
 * and savePanel show and store the same three settings as text fields.
 */
package ambience.etl.binary

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Debug
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonString

import scala.util.{Failure, Success, Try}

object BytesToString extends PanelBuilder {

  final case class Info(field: String = "bytes", encoding: String = "utf-8", result: String = "")

  val stepType: ETLStepType = ETLStepType("binary.BytesToString")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]) : Observable[ETLRecord] = {

    // all three settings must be non-empty before records are processed
    val empty = for {
      _ <- extract(info.field, "field")
      _ <- extract(info.encoding, "encoding")
      _ <- extract(info.result, "result")
    } yield info

    // Only the first empty setting is reported, because the for-comprehension stops at its first
    // Left. For example, an empty field and an empty result yield only "field is empty".
    empty match {
      case Right(_) =>
        from.mapEval(run(cxt, info))

      case Left(msg) => cxt.logStart(from, msg)
    }
  }

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    BsonETL.get(doc, info.field) match {
      case Some(b: BsonBinary) =>
        // Try catches both an unknown charset name thrown by decode and any failure in put. In
        // either case the record goes to logRecord instead of being returned.
        Try(BsonETL.put(doc, info.result, BsonString(decode(b.getData, info.encoding)))) match {
          case Success(newDoc) => Task.now(newDoc)
          case Failure(ex) =>
            cxt.logRecord(doc, Debug(s"Error: $ex reading ${info.field} with encoding ${info.encoding}"))
        }
      // A missing field or a non-binary value passes the record through unchanged.
      case _ => Task.now(doc)
    }
  }

  def extract(s: String, name : String) : Either[LogMessage, String] =
    if (s.isEmpty) Left(Debug(s"$name is empty")) else Right(s)

  def decode(bytes: Array[Byte], encoding: String): String = new String(bytes, encoding)

  // -- Panel Builder --

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unparseable JSON falls back to Info(), whose empty result would fail run's check until
    // edited.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = PanelItem.text("field", "Bytes Field", info.field)
    val encoding = PanelItem.text("encoding", "Encoding", info.encoding)
    val result = PanelItem.text("result", "Result Field", info.result)
    Task(Panel(List(field, encoding, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }
}
