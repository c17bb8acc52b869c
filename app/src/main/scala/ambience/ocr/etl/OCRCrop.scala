/*
 * Runs OCR on each incoming record's image bytes and saves the result with ETLUtil.addOCRResult,
 * then emits the record enriched with OCR fields. build decodes the step's JSON into the empty
 * Info config and plugs run into the flow, while savePanel checks the same config and the panel
 * and explanation stay empty. A record missing a required field, or whose OCR or save returns
 * Left, is handed to ETLUtil.errorT instead.
 */
package ambience.ocr.etl

import cats.implicits.*
import io.circe.Json, io.circe.syntax.*
import io.circe.generic.auto.*
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.BsonBinary

import ambience.etl, etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}, Builder.given
import ambience.ocr.{CroppedInfo, FieldId, ImageId, PageIdx, Selection, UploadId}
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel

object OCRCrop extends PanelBuilder with LoggingHelper2:

  /**
   * Holds no settings, so build and savePanel only check that the step JSON decodes as Info.
   */
  final case class Info()

  val stepType = ETLStepType("ocr.OCRCrop")

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    Task(Panel(List()))

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left with circe's message; on success the re-encoded Info
      // replaces the step's JSON.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context, info: Info)(
      from: Observable[ETLRecord]): Observable[ETLRecord] =
    from
      .flatMap { doc =>
        // Option chain, so a single absent field makes res None. Page is stored one-based, so page
        // 1 becomes PageIdx(0).
        val res = for {
          // The workflowId value is what is later passed on as wfId.
          instanceIdOrWf <- doc.get[BsonString]("workflowId").map(_.getValue)
          instanceId     <- doc.get[BsonString]("instanceId").map(_.getValue)
          group          <- doc.get[BsonString]("group").map(_.getValue)
          field          <- doc.get[BsonString]("field").map(_.getValue)
          bytes          <- doc.get[BsonBinary]("bytes").map(_.getData)
          contentId      <- doc.get[BsonString]("contentId").map(_.getValue)
          page           <- doc.get[BsonInt32]("page").map(_.getValue)
          x              <- doc.get[BsonInt32]("x").map(_.getValue)
          y              <- doc.get[BsonInt32]("y").map(_.getValue)
          width          <- doc.get[BsonInt32]("width").map(_.getValue)
          height         <- doc.get[BsonInt32]("height").map(_.getValue)
          cii = CroppedInfo(UploadId(contentId),
                            ImageId(""),
                            PageIdx(page - 1),
                            Selection(x.toDouble, y.toDouble, width.toDouble, height.toDouble),
                            Some(300))
        } yield (instanceIdOrWf, instanceId, group, field, bytes, cii)

        val task = res match
          case None =>
            ETLUtil.errorT(
              cxt,
              s"problem extracting field information for adding to attachments")
          case Some((wfId, instanceId, group, field, bytes, cii)) =>
            (for {
              // addOCRResult runs only if ocrCrop returned Right; the first Left ends the chain
              // and reaches errorT.
              ocrResult <- cats.data.EitherT(
                ETLUtil.ocrCrop(cxt.user, wfId, instanceId, group, FieldId(field), bytes))
              _ <- cats.data.EitherT(
                ETLUtil.addOCRResult(wfId, instanceId, group, field, cii, ocrResult))
            } yield ocrResult).value.flatMap {
              case Left(msg) => ETLUtil.errorT(cxt, msg)
              case Right(res) =>
                // prefer the corrected value, falling back to the raw OCR value
                val cv = if res.correctValueOpt.getOrElse("").trim.isEmpty then
                  res.ocrValueOpt.getOrElse("")
                else res.correctValueOpt.getOrElse("").trim
                ((Task.now(
                  ETLRecord(doc)
                    .updated("locale", BsonString(res.locale.getOrElse("")))
                    .updated("ocrString", BsonString(res.ocrString))
                    .updated("ocrValue", BsonString(res.ocrValueOpt.getOrElse("")))
                    .updated("correctValue", BsonString(cv))
                    .updated("ocrPassed", BsonBoolean(res.ocrValueOpt.isDefined))
                    .updated("ocrArgs", BsonString(res.ocrArgs.getOrElse("")))
                    .updated("createdAt", BsonDateTime(System.currentTimeMillis()))): Task[
                  ambience.etl.ETLRecord]))
            }
        // Monix flatMap concatenates, so records are processed one at a time in input order.
        Observable.fromTask(task)
      }

  /**
   * A decode error is wrapped by error(step, _) into a BuildError; otherwise the flow feeds its
   * source into run.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        error(step, _),
        info =>
          from =>
            run(cxt, info)(from)
      )

end OCRCrop
