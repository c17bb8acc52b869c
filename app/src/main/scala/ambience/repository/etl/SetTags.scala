/*
 * Runs an ETL step that reads a path and tags from two configured record fields and applies the
 * tags to that path through EditTags as the context's user. build decodes the settings and returns
 * the flow. buildPanel and savePanel move the two field names to and from a settings panel. A
 * record passes on unchanged when its tags are saved; otherwise cxt.logRecord receives it with an
 * added "error" field.
 */
package ambience.repository.etl

import ambience.arch.{EitherTELM, TELM, TELMU}
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelItem._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.actions.EditTags
import com.alvator.arch.{LogMessage, LoggingHelper2, Tags}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray
import org.mongodb.scala.bson.BsonString

import com.alvator.arch.Path

object SetTags extends PanelBuilder with LoggingHelper2 {

  final case class Info(
    pathField: String = "",
    tagsField: String = ""
  )

  /**
   * These defaults sit under the step's JSON in build, so a missing key decodes as an empty
   * string.
   */
  val InfoJson: Json = Info().asJson

  val stepType: ETLStepType =
    ETLStepType("repository.SetTags")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // deepMerge lets values in step.json override the defaults; a decoding failure becomes a
    // BuildError.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info]
      .left.map(err => error(step, err))
      .map(info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    val json = step.json
    // Settings that fail to decode fall back to empty fields instead of failing the panel.
    val info = json.as[Info].toOption.getOrElse(Info())

    val pathField = text("pathField", "Path Field", info.pathField)
    val tagsField = text("tagsField", "Tags Field", info.tagsField)

    Task(Panel(List(pathField, tagsField)))
  }

  def savePanel(
    cxt:     PanelBuilder.Context,
    step:    ETLStep,
    results: Json)
  : Task[Either[String, ETLStep]] = Task {

    for {
      info    <- results.as[Info].left.map(_.message)
      json    =  info.asJson
    } yield step.copy(json = json)
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord])
  : Observable[ETLRecord] = {
    // mapEval handles records one at a time, in order.
    from.mapEval(doc => run(cxt, info)(doc))
  }

  /**
   * The steps stop at the first Left, so tags are saved only when both the path and the tags were
   * found.
   */
  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = (
    for {
      path    <- EitherTELM(getPath   (doc, info))
      addTags <- EitherTELM(getAddTags(doc, info))
      _       <- EitherTELM(saveTags  (cxt.user, path, addTags))
    } yield ()
  ).value
    .flatMap {
      case Right(_)  => Task.now(doc)
      case Left(err) => cxt.logRecord(doc.updated("error" -> BsonString(err.msg)), err)
    }

  def getPath(doc: ETLRecord, info: Info): TELM[Path] =
    Task {
      BsonETL.getString(doc, info.pathField)
        .map(bs => Path(bs.getValue))
        .toRight(LogMessage.Error(s"Path string ${info.pathField} not found"))
    }

  def getAddTags(doc: ETLRecord, info: Info): TELM[Tags] =
    Task {
      // A string goes through Tags.parseString and an array through EditTags.fromBsonArray; any
      // other type or a missing field is an error.
      BsonETL.get(doc, info.tagsField) match {
        case Some(bs: BsonString) =>
          Tags.parseString(bs.getValue).left.map(msg => LogMessage.Error(msg))
        case Some(ba: BsonArray) =>
          Right(EditTags.fromBsonArray(ba))
        case _ =>
          Left(LogMessage.Error(s"Tags ${info.tagsField} not found"))
      }
    }

  def saveTags(user: User, path: Path, newTags: Tags): TELMU =
    EditTags.doRun(user, EditTags.Info(path.toString, ""), newTags)
      .map { result =>
        // Only an alertType of "error" counts as failure; any other result is success.
        if (result.alertType == "error")
          Left(LogMessage.Error(result.message))
        else
          Right(())
      }

}
