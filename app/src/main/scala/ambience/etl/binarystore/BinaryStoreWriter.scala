/*
 * Runs an ETL step that writes each record's bytes to a binary store chosen by location id and
 * tags the record with the new content id. Settings decode from the step JSON as Info, whose store
 * field is edited through a select panel of the store's locations. Each record passes through
 * getBytes, buildContent, getLocation and write in that order, stopping at the first Left.
 */
package ambience.etl.binarystore

import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.given
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import cats.implicits.given

import ambience.etl.{*, given}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.api.BinaryStore.*
import ambience.api.BinaryStore
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}

object BinaryStoreWriter extends PanelBuilder with LoggingHelper2 {
  override val stepType: ETLStepType = ETLStepType("binarystore.BinaryStoreWriter")

  final case class Info(
      store: String = "",
  )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes this step's build error; otherwise the decoded Info is fixed into
    // the flow.
    step.json.as[Info].left.map(error(step, _)).map(run(cxt))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to an empty store name, so the panel still opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    Elixir
      .get[BinaryStore]
      .locations
      .toListL
      .map { locations =>
        val choices = locations.map(id => SelectChoice(id.value, Json.fromString(id.value)))
        Panel(
          items = List(
            PanelItem.select("store", "Binary Store", Json.fromString(info.store), choices),
          ),
        )
      }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      for {
        info <- results.as[Info].left.map(_.message)
      } yield step.copy(json = info.asJson)
    }

  def run(cxt: Builder.Context)(info: Info): BsonFlow =
    // mapEval handles records one at a time, keeping flow order.
    _.mapEval(doc => run(cxt, info, doc))

  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = {
    for {
      bytes <- BinaryStoreCategory.getBytes(doc)
      content <- BinaryStoreCategory.buildContent(cxt, doc, bytes)
      location <- BinaryStoreCategory.getLocation(BinaryStore.LocationId(info.store))
      id <- BinaryStoreCategory.write(location, content)
    } yield ContentId(id.value)
  }.value.flatMap {
    case Right(ContentId(id)) =>
      Task.now(doc.updated("contentId" -> BsonString(id)))

    case Left(err) =>
      cxt.logRecord(doc, LogMessage.Error(err))
  }
}
