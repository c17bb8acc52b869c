/*
 * Builds an ETL step that removes tags from repository items. build lays the step's JSON over
 * empty defaults and decodes it into Info, giving a flow that handles records one at a time. For
 * each record it reads a path and a tag list from the configured fields, loads the item's current
 * tags and saves what remains through EditTags. The panel methods show and store the two field
 * names.
 */
package ambience
package repository.etl

import arch._, DefaultEnv._
import bson.BsonETL
import etl._, Builder._, serverui.PanelBuilder
import module.UserDB.User
import panel.Panel
import repository.actions.EditTags

import cats.implicits._

import com.alvator.arch.{LoggingHelper2, Path, Tags}

import io.circe.Json
import io.circe.generic.auto._, io.circe.syntax._

import monix.eval.Task
import monix.reactive.Observable

import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

object RemoveTags extends PanelBuilder with LoggingHelper2 {

  final case class Info(pathField: String = "", tagsField: String = "")

  val InfoJson = Info().asJson

  val stepType: ETLStepType = ETLStepType("repository.RemoveTags")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Keys missing from the step's JSON keep the empty defaults, so decoding still succeeds.
    val json = InfoJson.deepMerge(step.json)
    // A decoding failure becomes a BuildError. On success run is partly applied to give the flow.
    json.as[Info].bimap(error(step), run(cxt))
  }

  import PanelBuilder._, serverui.PanelItem

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that can't be decoded shows empty fields rather than failing the panel.
    val info = json.as[Info].toOption getOrElse Info()
    val pathField = PanelItem.text("pathField", "Path Field", info.pathField)
    val tagsField = PanelItem.text("tagsField", "Tags Field", info.tagsField)
    Task(Panel(List(pathField, tagsField)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    ))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from mapEval (doc => run(cxt, info)(doc))

  // Removes the record's tags from the repository item at the record's path;
  // on failure the record gets an "error" field and is logged.
  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    (for {
      path       <- EitherTELM(getPath(doc, info))
      oldTags    <- EditTags.loadTags(path).eitherT
      removeTags <- EitherTELM(getRemoveTags(doc, info))
      // Set difference: old tags {a,b,c} minus {b,d} saves {a,c}. Tags the item lacks are ignored.
      _ <- EitherTELM(saveTags(cxt.user, path, Tags(oldTags.values -- removeTags.values)))
    } yield ()).value flatMap {
      case Right(_)  => Task.now(doc)
      case Left(err) => cxt.logRecord(doc.updated("error" -> BsonString(err.msg)), err)
    }

  def getPath(doc: ETLRecord, info: Info): TELM[Path] =
    Task(BsonETL.getString(doc, info.pathField).map(bs => Path(bs.getValue)).
      toRight(Error(s"Path string ${info.pathField} not found")))

  def getRemoveTags(doc: ETLRecord, info: Info): TELM[Tags] = Task {
    // A string is parsed as tags and an array is converted. Any other type, or a missing field, is
    // an error.
    BsonETL.get(doc, info.tagsField) match {
      case Some(bs: BsonString) =>
        Tags.parseString(bs.getValue).left.map(Error(_))
      case Some(ba: BsonArray)  => Right(EditTags.fromBsonArray(ba))
      case _ => Left(Error(s"Tags ${info.tagsField} not found"))
    }
  }

  def saveTags(user: User, path: Path, newTags: Tags): TELMU =
    EditTags.doRun(user, EditTags.Info(path.toString, ""), newTags) map { result =>
      // EditTags reports failure through alertType, not through a failed Task.
      if (result.alertType == "error")
        Left(Error(result.message))
      else
        Right(())
    }

}
