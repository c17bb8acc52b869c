/*
 * Crops images in a record stream to the rectangle held in each step's settings (group, field, x,
 * y, width, height). The panel methods edit those settings: buildPanel shows the saved values with
 * group choices loaded for the user and chain set, and savePanel decodes the submitted form back
 * into the step's json. build decodes the same json and maps every record through run, which
 * crops, then stores history, stopping at the first failure.
 */
package ambience.ocr.etl

import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive._
import org.mongodb.scala.bson.BsonString

/**
  * A step to crop an image using the co-ordinates given in its settings.
  */
object OCRCropImage extends PanelBuilder with LoggingHelper2 {


  val stepType = ETLStepType("ocr.OCRCropImage")

  final case class Info(
    group  : String = "",
    field  : String = "",
    x      : Int = 0,
    y      : Int = 0,
    width  : Int = 0,
    height : Int = 0
  )

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable settings fall back to an all-default Info, so the panel still
    // renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    OCRDefinitionHelper.fetchGroups(cxt.user, cxt.chainSetId).map { groups =>
      val gNames = groups.map(_.name).sorted.map(g => Panel.SelectChoice(g, Json.fromString(g)))
      // Only fields of the saved group are offered; with the default group "" no group matches, so
      // the list is empty until a group is saved.
      val fieldOptions = groups.filter(_.name == info.group).flatMap(_.fields.map(f => Panel.SelectChoice(f, Json.fromString(f)))).sortBy(_.label)
      Panel(List(
        PanelItem.select("group", "Group", Json.fromString(info.group), gNames, true),
        PanelItem.select("field", "Field", Json.fromString(info.field), fieldOptions),
        PanelItem.integer("x", "X", info.x),
        PanelItem.integer("y", "Y", info.y),
        PanelItem.integer("width", "Width", info.width),
        PanelItem.integer("height", "Height", info.height)
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the circe message, and the step is left unchanged.
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.mapEval(doc => run(cxt, info, doc))

  /**
   * Each EitherT stage stops at the first Left, and the signature holder supplies the workflow and
   * instance ids for both helpers.
   */
  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = (for {
    holder <- EitherT(Task(SignatureHolder.toRight(cxt)))
    d1     <- EitherT(OCRCropHelper.doCrop(cxt, doc.updated("mimeType", BsonString("image/png")), OCRCropHelper.CropInfo(info), holder.workflowId, holder.instanceId, info.group))
    d2     <- EitherT(OCRCropHelper.doStoreHistory(holder, d1, OCRCropHelper.CropInfo(info), info.group))
  } yield d2).value.flatMap {
    // Any Left message from the chain is passed to ETLUtil.errorT instead of yielding a record.
    case Left(msg) => ETLUtil.errorT(cxt, msg)
    case Right(d)  => Task(d)
  }

  /**
   * A decode failure is wrapped by error(step, _) as a BuildError, so the flow is never built.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info].bimap(
    error(step, _), info => run(cxt, info)
  )

}
