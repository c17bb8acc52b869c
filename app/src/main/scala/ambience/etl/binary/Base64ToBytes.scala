/*
 * An ETL step that takes a binary field from each record, base64-decodes its bytes and writes them
 * as a new binary into another field. build parses the step's JSON into Info and plugs it into run
 * as the flow, while buildPanel and savePanel turn the same Info into two text items and back into
 * step JSON.
 */
package ambience.etl.binary

import cats.syntax.either._

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel

import com.alvator.arch.LogMessage
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.codec.binary.Base64
import org.mongodb.scala.bson.BsonBinary
import io.circe.Json

import scala.util.{Failure, Success, Try}

object Base64ToBytes extends PanelBuilder {

  /**
   * result defaults to empty, so a step saved without it makes run skip decoding and only log.
   */
  final case class Info(field: String = "bytes", result: String = "")

  val stepType = ETLStepType("binary.Base64ToBytes")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import io.circe.generic.auto._

    step.json.as[Info]
      .bimap(err => error(step, err), run(cxt))
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Decodes the base64 content of the binary field into the result field
    def runDoc(doc: ETLRecord): Task[ETLRecord] = {
      BsonETL.get(doc, info.field) match {
        case Some(b: BsonBinary) =>
          // The raw bytes are treated as base64 text, so the bytes of "aGk=" become the two bytes
          // of "hi"; a thrown error is logged rather than failing the stream.
          Try(BsonETL.put(doc, info.result, BsonBinary(Base64.decodeBase64(b.getData)))) match {
            case Success(newDoc) =>
              Task.now(newDoc)

            case Failure(ex) =>
              cxt.logRecord(doc, LogMessage.Debug(s"Error: $ex reading ${ info.field }"))
          }

        case Some(_) =>
          cxt.logRecord(doc, LogMessage.Debug(s"Field ${ info.field } is not binary"))

        case None =>
          cxt.logRecord(doc, LogMessage.Debug(s"No field ${ info.field } exists"))
      }
    }

    // When both names are empty, the field message is the one logged.
    if (info.field.nonEmpty && info.result.nonEmpty)
      from.mapEval(runDoc)
    else if (info.field.isEmpty)
      cxt.logStart(from, LogMessage.Debug(s"field is empty"))
    else if (info.result.isEmpty)
      cxt.logStart(from, LogMessage.Debug(s"result is empty"))
    else
      from
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import io.circe.generic.auto._

    // Unparseable JSON falls back to the defaults so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = PanelItem.text("field", "Bytes Field", info.field)
    val result = PanelItem.text("result", "Result Field", info.result)

    Task.apply(Panel(List(field, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    import io.circe.generic.auto._
    import io.circe.syntax._

    Task.apply(results.as[Info].bimap (
      err => err.message,

      info => {
        val json = info.asJson
        // The whole step JSON is replaced by the re-encoded Info.
        step.copy(json = json)
      }
    ))
  }
}
