/*
 * Fills a record's tags field from the tags stored for a path held in another field of the same
 * record. build merges the step's JSON over empty-string defaults, decodes Info, and returns run,
 * which passes each record through the per-record run in turn. That run reads the path with
 * getPath, loads its tags via EditTags.loadTags, and writes them as a BSON string array.
 * buildPanel and savePanel show and store the two field names.
 */
package ambience
package repository
package etl

import ambience.arch.{EitherTELM, TELM}
import ambience.bson.BsonETL
import ambience.bson.DocDecoders.given
import ambience.etl.*
import ambience.etl.serverui.*
import ambience.panel.Panel
import ambience.repository.actions.EditTags
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2, Path}
import com.alvator.arch.given
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonArray

object GetTags extends PanelBuilder, LoggingHelper2:

  final case class Info(pathField: String = "", tagsField: String = "")

  val InfoJson = Info().asJson

  val stepType = ETLStepType("repository.GetTags")

  def build(
      cxt: Builder.Context,
      step: ETLStep
  ): Either[BuildError, BsonFlow] =
    // Defaults are merged in first so missing keys decode as empty strings, e.g. {"pathField":"p"}
    // gives Info("p", "").
    val json = InfoJson.deepMerge(step.json)
    json
      .as[Info]
      .bimap(
        err => error(step)(err),
        info => run(cxt)(info)
      )
  end build

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info: Info =
      // Config that fails to decode falls back to empty fields rather than failing the panel.
      step.json.as[Info].toOption.getOrElse(Info())
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val tagsField = PanelItem.text("tagsField", "Tags Field", info.tagsField)
    Task(Panel(List(pathField, tagsField)))
  end buildPanel

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Builder.Context)(info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] = from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    val task = for
      path <- EitherTELM(getPath(doc, info))
      // loadTags has no error channel, so its result is wrapped in Right to fit the EitherTELM
      // chain.
      currentTags <- EitherTELM(EditTags.loadTags(path).map(Right(_)))
    yield currentTags

    task.value flatMap {
      case Right(currentTags) =>
        val array =
          BsonArray.fromIterable(currentTags.values.map(t =>
            BsonString(t.value)
          ))
        Task.now(BsonETL.put(doc, info.tagsField, array))

      // A missing path still writes an empty array before the record and error go to
      // cxt.logRecord.
      case Left(err) =>
        cxt.logRecord(
          BsonETL.put(doc, info.tagsField, BsonArray.fromIterable(Nil)),
          err)
    }
  end run

  def getPath(doc: ETLRecord, info: Info): TELM[Path] =
    Task {
      BsonETL
        .getString(doc, info.pathField)
        .map(bs => Path(bs.getValue))
        .toRight(LogMessage.Error(s"Path string ${info.pathField} not found"))
    }
end GetTags
