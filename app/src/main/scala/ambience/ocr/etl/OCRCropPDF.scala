/*
 * Defines an ETL step that renders one page of each record's PDF to an image, passes it to
 * OCRCropHelper for cropping and stores history. Its settings live in Info, decoded from the
 * step's JSON. buildPanel turns those settings into an editing panel, savePanel writes edited
 * values back, and build wraps run into a flow. Each record goes through run's four steps in
 * order, and processing stops at the first Left.
 */
package ambience.ocr.etl

import cats.data.EitherT
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.ocr.etl.OCRCropHelper.CropInfo

object OCRCropPDF extends PanelBuilder with LoggingHelper2:

  final case class Info(
      group:  String = "",
      field:  String = "",
      dpi:    Int    = 300,
      page:   Int    = 1,
      x:      Int    = 0,
      y:      Int    = 0,
      width:  Int    = 0,
      height: Int    = 0
  )

  // Builder implementation

  val stepType: ETLStepType = ETLStepType("ocr.OCRCropPDF")

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  // PanelBuilder implementation

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // A step whose JSON does not decode still gets a panel, filled with Info's defaults: DPI 300,
    // page 1 and an all-zero rectangle.
    val info = step.json.as[Info].toOption getOrElse Info()
    // Field choices are limited to the fields of the group saved in the step. If no group name
    // matches, the field list is empty.
    OCRDefinitionHelper.fetchGroups(cxt.user, cxt.chainSetId).map(groups =>
      val gNames = groups.map(_.name).sorted.map(g => SelectChoice(g, Json.fromString(g)))
      val fieldOptions = groups.filter(_.name == info.group).flatMap(_.fields.map(f =>
        SelectChoice(f, Json.fromString(f)))).sortBy(_.label)
      Panel(List(
        PanelItem.select("group", "Group", Json.fromString(info.group), gNames, true),
        PanelItem.select("field", "Field", Json.fromString(info.field), fieldOptions),
        PanelItem.integer("dpi",    "DPI",    info.dpi),
        PanelItem.integer("page",   "Page",   info.page),
        PanelItem.integer("x",      "X",      info.x),
        PanelItem.integer("y",      "Y",      info.y),
        PanelItem.integer("width",  "Width",  info.width),
        PanelItem.integer("height", "Height", info.height)
      ))
    )

  def savePanel(
      cxt:     PanelBuilder.Context,
      step:    ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // Unlike buildPanel, a decoding failure here is not replaced by defaults. It is returned as
    // the decoder's message.
    Task(results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    ))

  // OCRCropPDF implementation

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval evaluates one record at a time, so output keeps input order.
    from.mapEval(run(cxt, info, _))

  /**
   * SignatureHolder must resolve from the context first, because its workflow and instance ids
   * feed both the crop and the stored history.
   */
  def run(cxt: Builder.Context, info: Info, doc: ETLRecord): Task[ETLRecord] = (for {
    holder <- EitherT(Task(SignatureHolder.toRight(cxt)))
    d1     <- EitherT(PDFHelper.toImage(cxt, info.dpi, info.page, doc))
    d2     <- EitherT(OCRCropHelper.doCrop(cxt, d1, CropInfo(info), holder.workflowId, holder.instanceId, info.group))
    d3     <- EitherT(OCRCropHelper.doStoreHistory(holder, d2, CropInfo(info), info.group))
  } yield d3).value.flatMap {
    // A Left from any step becomes an error task through ETLUtil.errorT, instead of a record
    // passed on.
    case Left(msg) => ETLUtil.errorT(cxt, msg)
    case Right(d)  => Task(d)
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // If the step JSON does not decode, the build fails with a BuildError rather than running with
    // defaults.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt, info)
    )
