/*
 * Crops a rectangle out of an uploaded image, runs OCR on it and records the outcome. doCrop reads
 * the stored bytes and contentId from a document, sends the PNG crop from cropImage to
 * ETLUtil.ocrCrop, saves the result with addOCRResult and returns the document enriched with the
 * OCR fields. doStoreHistory reads those same fields plus filename from its input, builds a
 * history record with links to the OCR and form pages, and appends it as JSON via
 * addToResultHistory. Every failure is reported as a Left message rather than thrown.
 */
package ambience.ocr.etl

import java.io._
import java.net.URLEncoder
import java.util.Locale

import ambience.ocr.{ CroppedInfo, FieldId, ImageId, PageIdx, Selection, UploadId }
import ambience.etl.ETLRecord
import ambience.etl.Builder.Context
import cats.data.EitherT
import cats.implicits._
import monix.eval.Task

import javax.imageio.ImageIO
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._
import scala.util.{ Failure, Success, Try }

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.BsonUtils

object OCRCropHelper extends LoggingHelper2 {

  /**
   * A pixel rectangle plus dpi and a 1-based page number.
   */
  final case class CropInfo(field: String, x: Int, y: Int, width: Int, height: Int, dpi: Int, page: Int)

  object CropInfo {
    def apply(i: OCRCropPDF.Info): CropInfo = CropInfo(i.field, i.x, i.y, i.width, i.height, i.dpi, i.page)
    /**
     * Plain images carry no dpi or pages, so dpi 0 and page 1 are used; page 1 becomes PageIdx(0)
     * in doCrop.
     */
    def apply(i: OCRCropImage.Info): CropInfo = CropInfo(i.field, i.x, i.y, i.width, i.height, 0, 1)
  }

  def doCrop(cxt: Context, doc: Document, info: CropInfo, wfId: String, instanceId: String, group: String):
      Task[Either[String, ETLRecord]] = {

    // A missing or wrongly typed "bytes" or "contentId" yields None, which becomes the Left
    // message at the fallback case.
    val opt = for {
      bin  <- doc.get[BsonBinary]("bytes")
      bytes = bin.getData
      cid  <- doc.get[BsonString]("contentId")
      cId   = cid.getValue
      sel   = Selection(info.x, info.y, info.width, info.height)
      // Converts the page to 0-based, so page 3 gives PageIdx(2); dpi is wrapped in Some even when
      // it is 0.
      cii   = CroppedInfo(UploadId(cId), ImageId(""), PageIdx(info.page - 1), sel, info.dpi.some)
    } yield (bytes, cii)

    opt match {
      case Some((bytes, cii)) =>
        (for {
          // A Left from ocrCrop short-circuits the EitherT chain, so addOCRResult is not called.
          ocrResult <- EitherT(ETLUtil.ocrCrop(cxt.user, wfId, instanceId, group, FieldId(info.field), cropImage(info, bytes)))
          _         <- EitherT(ETLUtil.addOCRResult(wfId, instanceId, group, info.field, cii, ocrResult))
        } yield ocrResult).value map {
          case Left(msg) => Left(msg)
          case Right(res) =>
            // Absent optional values are stored as empty strings, locale falls back to the JVM
            // default, and ocrPassed is true only when OCR produced a value.
            Right(ETLRecord(doc)
                .updated("ocrArgs", BsonString(res.ocrArgs.getOrElse("")))
                .updated("locale", BsonString(res.locale.getOrElse(Locale.getDefault.toString)))
                .updated("ocrString", BsonString(res.ocrString))
                .updated("ocrValue", BsonString(res.ocrValueOpt.getOrElse("")))
                .updated("correctValue", BsonString(res.correctValueOpt.getOrElse("")))
                .updated("ocrPassed", BsonBoolean(res.ocrValueOpt.isDefined))
            )
        }
      case _ =>
        Task.now("problem extracting field information for adding to attachments".asLeft[ETLRecord])
    }
  }

  def doStoreHistory(holder: SignatureHolder, doc: Document, info: CropInfo, group: String): Task[Either[String, ETLRecord]] = {

    // If any of these seven fields is missing or has another BSON type, the result is None and the
    // history error is returned.
    val opt = for {
      filename     <- doc.get[BsonString]("filename")
      locale       <- doc.get[BsonString]("locale")
      ocrArgs      <- doc.get[BsonString]("ocrArgs")
      ocrString    <- doc.get[BsonString]("ocrString")
      ocrValue     <- doc.get[BsonString]("ocrValue")
      correctValue <- doc.get[BsonString]("correctValue")
      ocrPassed    <- doc.get[BsonBoolean]("ocrPassed")
      // a blank correction falls back to the OCR value
      cv            = if (correctValue.getValue.trim.isEmpty) ocrValue else correctValue
      // Group, field and form name are URL-encoded; the ids are inserted unencoded.
      link          = s"/ocr/${holder.hostPath}/index.html?form=${holder.formId}&workflow=${holder.workflowId}&instanceId=${holder.instanceId}&group=${enc(group)}&field=${enc(info.field)}&formTitle=${enc(holder.formName)}"
      formLink      = s"/form-runtime/${holder.formId}/${holder.workflowId}/${holder.instanceId}/index.html"
    } yield ETLRecord(
      "group"        -> group,
      "field"        -> info.field,
      "filename"     -> filename,
      "locale"       -> locale,
      "ocrArgs"      -> ocrArgs,
      "ocrString"    -> ocrString,
      "ocrValue"     -> ocrValue,
      "correctValue" -> cv,
      "ocrPassed"    -> ocrPassed,
      "createdAt"    -> BsonDateTime(System.currentTimeMillis()),
      "link"         -> BsonString(link),
      "formLink"     -> BsonString(formLink)
    )

    opt match {
      case Some(doc) =>
        // The record goes through BsonUtils JSON and is re-parsed with circe to get the Json that
        // addToResultHistory takes; a parse error becomes a Left with its message.
        io.circe.parser.parse(BsonUtils.toJson(doc)) match {
          case Left(ex)    => Task(ex.getMessage.asLeft[ETLRecord])
          case Right(json) => ETLUtil.addToResultHistory(holder.workflowId, holder.instanceId, json) map {
            case Left(msg) => Left(msg)
            // Returns the new history record, which shadows the input document here, not the input
            // itself.
            case Right(_)  => ETLRecord(doc).asRight
          }
        }
      case None =>
        Task("Problem building history record".asLeft[ETLRecord])
    }
  }

  /**
   * Form-style encoding in UTF-8, so a space becomes "+".
   */
  private def enc(v: Any): String = URLEncoder.encode(v.toString, "UTF-8")

  /**
   * Re-encodes the cropped region as PNG; any failure, such as unreadable bytes or a rectangle
   * outside the image, is logged and yields an empty array instead of an error.
   */
  def cropImage(info: CropInfo, bytes: Array[Byte]): Array[Byte] = {
    Try {
      val in: InputStream  = new ByteArrayInputStream(bytes)
      val image            = ImageIO.read(in)
      val croppedImage     = image.getSubimage(
        info.x,
        info.y,
        info.width,
        info.height)
      val out = new ByteArrayOutputStream()
      ImageIO.write(croppedImage, "png", out)
      out.flush()
      out.toByteArray
    } match {
      case Failure(ex) =>
        log.error(ex.getMessage)
        Array.empty
      case Success(bytes) => bytes
    }
  }
}
