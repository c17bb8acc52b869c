/*
 * Adds tags to stored repository paths as an ETL step configured by two record field names.
 * `build` merges the step's JSON over the empty defaults in `Info`, then yields a flow. For each
 * record, that flow reads the path, loads the existing tags, reads the new tags and saves the
 * combined set through `EditTags`. `buildPanel` and `savePanel` let the two field names be shown
 * and edited.
 */
package ambience.repository.etl

import ambience.arch.{EitherTELM, TELM, TELMU}
import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.actions.EditTags
import cats.implicits._
import com.alvator.arch.{LoggingHelper2, Path, Tags}
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonString}

object AddTags extends PanelBuilder with LoggingHelper2 {
  final case class Info (pathField: String = "", tagsField: String = "")

  val InfoJson: Json = Info().asJson
  val stepType: ETLStepType = ETLStepType("repository.AddTags")

  def build (cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Keys in `step.json` override the defaults, so any omitted field decodes as "".
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a `BuildError`; on success `run` is partially applied to give the
    // flow.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info)(_))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption.getOrElse(Info("", ""))
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val tagsField = PanelItem.text("tagsField", "Tags Field", info.tagsField)
    Task(Panel(List(pathField, tagsField)))
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)
         (info: Info)
         (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // `mapEval` handles records one at a time, keeping their order.
    from.mapEval(run(cxt, info))

  // Adds the record's tags to those already stored at the record's path; failures are logged on the record
  def run(cxt: Builder.Context, info: Info) (doc: ETLRecord): Task[ETLRecord] = {
    val task = for {
      path    <- EitherTELM(getPath    (doc, info))
      // `loadTags` yields plain tags, so they are wrapped in `Right` to join the `Either` chain.
      oldTags <- EitherTELM(EditTags.loadTags(path).map(Right(_)))
      addTags <- EitherTELM(getAddTags (doc, info))
      _       <- EitherTELM(saveTags   (cxt.user, path, oldTags ++ addTags))
    } yield ()
    // The first `Left` skips the remaining steps; the record then gets an "error" field holding
    // the message and goes to `logRecord`.
    task.value.flatMap {
      case Right(_) => Task.now(doc)
      case Left(err) => cxt.logRecord(doc.updated("error" -> BsonString(err.msg)), err)
    }
  }

  def getPath (doc: ETLRecord, info: Info): TELM[Path] = Task {
    BsonETL.getString(doc, info.pathField).map(i => Path(i.getValue))
      .toRight(Error(s"Path string ${info.pathField} not found"))
  }

  def getAddTags (doc: ETLRecord, info: Info): TELM[Tags] = Task {
    BsonETL.get(doc, info.tagsField) match {
      // A string is parsed, and a parse message becomes an `Error`.
      case Some(bs: BsonString) => Tags.parseString(bs.getValue).left.map(Error(_))
      case Some(ba: BsonArray) => Right(EditTags.fromBsonArray(ba))
      case _ => Left(Error(s"Tags ${info.tagsField} not found"))
    }
  }

  def saveTags (user: User, path: Path, newTags: Tags): TELMU =
    EditTags.doRun(user, EditTags.Info(path.toString, ""), newTags).map { result =>
      // Only an alert type of "error" counts as failure.
      if (result.alertType == "error") Left(Error(result.message)) else Right(())
    }
}
