/*
 * Turns each upstream record's binary "bytes" field into records parsed as UTF-8 JSON, then
 * combines each one with the source record. build lays the step's stored settings over the
 * defaults, decodes them into Info and hands them to run. run sends every record through toJson
 * and then through the merge function that Info.merge selects. Parse failures are logged and the
 * record is dropped. buildPanel and savePanel read and write the merge setting through one select
 * field.
 */
package ambience
package etl
package json

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import scala.util.{Failure, Success, Try}

object JsonReader extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("json.Reader")

  val MergeNone = "none"
  val MergeOverride = "override"
  val MergeBase = "base"

  val MergeChoices = List(
    SelectChoice("Keep only bytes", Json.fromString(MergeNone)),
    SelectChoice("Bytes overrides upstream", Json.fromString(MergeOverride)),
    SelectChoice("Upstream overrides bytes", Json.fromString(MergeBase))
  )

  final case class Info(merge: String = MergeNone)

  val InfoJson: Json = Info().asJson

  /**
   * deepMerge lays step.json over the defaults, so a step with no "merge" key decodes as "none". A
   * decoding failure becomes a BuildError through error(step).
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json: Json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step), run(cxt))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[panel.Panel] = {
    val json: Json = InfoJson.deepMerge(step.json)
    // Settings that fail to decode fall back to the defaults, so the panel can still be drawn.
    val info = json.as[Info].toOption.getOrElse(Info())
    val mergeField = PanelItem.select("merge", "Merge Order", Json.fromString(info.merge), MergeChoices)
    Task(panel.Panel(List(mergeField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // The step's json is replaced with the encoded Info, so only the merge key is kept.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Given the upstream record, combines it with each record parsed from its bytes
    val merger: ETLRecord => ETLRecord => ETLRecord = info.merge match {
      case MergeNone     => doc => bytesDoc => bytesDoc
      case MergeOverride => doc => bytesDoc => doc - "bytes" ++ bytesDoc
      case MergeBase     => doc => bytesDoc => bytesDoc ++ doc - "bytes"
    }
    from.flatMap(doc => toJson(cxt, doc).map(merger(doc)))
  }

  def toJson(cxt: Builder.Context, doc: ETLRecord): Observable[ETLRecord] = {
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) =>
        val json = new String(bytes, "UTF-8")
        // Only a leading "[" chooses array parsing. Text such as " [1]" takes the single-record
        // branch.
        if (json.startsWith("[")) {
          decode[List[Json]](json) match {
            // Each array element is written back compactly and parsed as its own record, so
            // "[{..},{..}]" yields two records.
            case Right(list) => Observable.fromIterator(Task(list.map(j => ETLRecord(j.noSpaces)).iterator))
            case Left(ex) =>
              // For 80 characters of text, the log shows the first 50 followed by "...".
              val snippet = if (json.length > 50) json.take(50) + "..." else json
              for {
                _ <- Observable.fromTask(cxt.logT(Error(s"Can't parse JSON array: $snippet: $ex")))
                ret <- Observable.empty[ETLRecord]
              } yield ret
          }
        } else {
          Try(ETLRecord(json)) match {
            case Success(record) => Observable.now(record)
            case Failure(ex) =>
              val snippet = if (json.length > 50) json.take(50) + "..." else json
              for {
                _ <- Observable.fromTask(cxt.logT(Error(s"Can't parse JSON: $snippet: $ex")))
                ret <- Observable.empty[ETLRecord]
              } yield ret
          }
        }
      // With no bytes field, the upstream record itself is handed to the merger.
      case None => Observable.now(doc)
    }
  }
}
