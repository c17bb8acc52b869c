/*
 * Turns each record's PDF bytes into one record per requested page, rendered by PDFHelper.toImage
 * at the configured dpi. build decodes Info from the step's JSON, and a decoding failure becomes a
 * BuildError. run concat-maps the records, so output follows input order and, within a record, the
 * order of the pages list. A page that toImage answers with Left is logged and skipped. The panel
 * shows pages as JSON and dpi as an integer, and saving encodes them back into the step.
 */
package ambience.etl.pdf

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.ocr.etl.PDFHelper
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary

/**
 * The PDF in "bytes" as one record per page asked for (1-based, in the order given), each with the page as PNG in
 * "bytes" and "mimeType" image/png; a page the document lacks is logged and gives no record.
 */
final object RenderToImage extends PanelBuilder {

  /**
   * With the default empty pages list a record yields no output records.
   */
  final case class Info(
    pages: List[Int] = Nil,
    dpi: Int = 300
  )

  val stepType: ETLStepType = ETLStepType("pdf.RenderToImage")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    _.concatMap(render(cxt, info))

  def render(cxt: Context, info: Info)(doc: ETLRecord): Observable[ETLRecord] =
    doc.get[BsonBinary]("bytes") match {
      case Some(bytes) =>
        // pages [2, 1] emits page 2's image record before page 1's.
        Observable.fromIterable(info.pages)
          .mapEval(page => PDFHelper.toImage(info.dpi, doc, page, bytes.getData))
          .mapEval {
            case Right(image) => Task.now(Some(image))
            case Left(msg)    => cxt.logT(msg).as(None)
          }
          .collect { case Some(image) => image }
      // The record with missing bytes is replaced by whatever cxt.logRecord's task yields.
      case None        => Observable.fromTask(cxt.logRecord(doc, Error("PDF bytes missing at bytes")))
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that don't decode fall back to the defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Task(Panel(List(
      PanelItem.jsonEditor("pages", "Pages", info.pages.asJson, 5),
      PanelItem.integer("dpi", "DPI", info.dpi)
    )))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
