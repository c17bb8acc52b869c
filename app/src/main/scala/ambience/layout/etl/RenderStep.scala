/*
 * Implements the "layout.Render" ETL step, which turns a stream of records into a single rendered
 * layout record, plus the panel used to pick which layout it uses. The step reads a layout name
 * from its JSON and looks that layout up in the Layouts collection. The lookup only sees enabled,
 * named documents that pass the user's access filter. Each incoming record is rendered into the
 * layout band named by its "band" field. All rendered bands are then emitted as one JSON record,
 * replacing the layout's own bands.
 */
package ambience.layout.etl

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLException, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.framework.URFilter2
import ambience.layout.{Band, Layout, RenderLayout}
import ambience.layout.etl.LayoutCategory.loadLayout
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonBoolean, BsonDocument, BsonString}
import org.mongodb.scala.model.{Filters, Projections}
import Filters.{and, eq => mEQ, exists => mExists}

object RenderStep extends PanelBuilder with LoggingHelper2 {
  final case class Info(layoutName: String = "")

  lazy val mongoDB = com.alvator.arch.Elixir.get[com.alvator.mongodb.MongoDB]

  lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection("Layouts"))

  val stepType = ETLStepType("layout.Render")

  def build(cxt: Context, step: ETLStep): BuildError Either BsonFlow =
    // A decode failure becomes a BuildError through error(step, err); a success becomes the flow
    // that runs the step on the input stream.
    step.json.as[Info].bimap(err => error(step, err), { info => from =>
      run(cxt)(info)(from)
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to Info(), so the select starts with an empty
    // layout name.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    buildChoices(cxt.user).map { choices =>
      Panel(
        List(
          PanelItem.select(
            "layoutName",
            "Layout",
            Json.fromString(info.layoutName),
            choices
          )
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] = Task {
    results.as[Info].bimap(_.message, { info =>
      step.copy(json = info.asJson)
    })
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // The access filter is combined with the name match; if several documents match, only the
    // first is used below.
    val reply = getFilter(cxt.user).flatMap { filter =>
      cltn.findO(and(filter, mEQ("name", BsonString(info.layoutName)))).toListL
    }
    val builtLayout = reply.flatMap { docs =>
      docs.headOption match {
        case Some(fullDoc) =>
          // A document without a "layout" field gives an empty document, so loadLayout decides
          // whether that is valid.
          val layoutDoc = fullDoc.get[BsonDocument]("layout").getOrElse(BsonDocument())

          loadLayout(ETLRecord(layoutDoc)) match {
            case Right(layout) => Task.now(Right(layout))
            case Left(err) =>
              val msg = s"Layout ${info.layoutName} invalid: ${err}"
              // The error is logged before the stream fails with ETLException, so no records are
              // emitted.
              cxt.logT(Error(msg)).as(Left(new ETLException(msg)))
          }

        case None =>
          val msg = s"Layout ${info.layoutName} not found"
          cxt.logT(Error(msg)).as(Left(new ETLException(msg)))
      }
    }

    Observable.fromTask(builtLayout.map {
      case Right(layout) => runLayout(cxt, layout, from)
      case Left(ex)      => Observable.raiseError(ex)
    }).flatten
  }

  /**
   * Exactly one record is emitted, and only after the whole input is consumed. For example, inputs
   * for bands "header", "row" and "row" give three bands; empty input gives a layout with no
   * bands.
   */
  def runLayout(cxt: Context, layout: Layout, from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask {
      from.flatMap(buildBand(cxt, layout)).toListL.map { bands =>
        ETLRecord(layout.copy(bands = bands.toVector).asJson.noSpaces)
      }
    }

  def buildBand(cxt: Context, layout: Layout)(doc: ETLRecord): Observable[Band] = {
    // A missing "band" field becomes "", and a record with no matching band is dropped silently.
    val bandName = doc.get[BsonString]("band").map(_.getValue).getOrElse("")

    layout.bands.find(_.name == bandName) match {
      case Some(band) => Observable.fromTask(RenderLayout.renderBand(cxt, band, doc))
      case None       => Observable.empty
    }
  }

  def buildChoices(user: User): Task[List[Panel.SelectChoice]] =
    getFilter(user).flatMap { filter =>
      // Only the name field is fetched, because only names become choices.
      val reply = cltn.findO(filter, FindOptions.projections(Projections.include("name"))).toListL

      reply.map { docs =>
        docs.flatMap(_.get[BsonString]("name").map(_.getValue)).map { name =>
          Panel.SelectChoice(name, Json.fromString(name))
        }
      }
    }

  def getFilter(user: User): Task[Bson] = {
    val hasName   = mExists("name")
    val isEnabled = mEQ("enabled", BsonBoolean(true))

    URFilter2.getAccessFilter(user).map { access =>
      and(hasName, isEnabled, access)
    }
  }
}
