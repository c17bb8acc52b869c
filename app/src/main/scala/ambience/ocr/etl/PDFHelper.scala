/*
 * Renders one page of a PDF, held in a record's "bytes" field, to a PNG and writes it back with
 * mimeType set to "image/png". The first overload reads the bytes from the record. The second logs
 * any render-side failure through the context. The third does the loading and rendering itself.
 */
package ambience.ocr.etl

import java.io.{ByteArrayOutputStream => BAOS}
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.bson.BsonBinary

import ambience.etl.ETLRecord
import com.alvator.arch.LogMessage
import ambience.etl.Builder.Context
import monix.eval.Task
import cats.implicits._

object PDFHelper {
  def toImage(cxt: Context, dpi: Int, pageIdx: Int, doc: ETLRecord): Task[Either[String, ETLRecord]] =
    doc.get[BsonBinary]("bytes").map(_.getData) match {
      case Some(bytes) => toImage(cxt, dpi, doc, pageIdx, bytes).map(_.asRight)
      case _ => Task.now(Left("bytes field not found"))
    }

  def toImage(
      cxt: Context,
      dpi: Int,
      doc: ETLRecord,
      pageIdx: Int,
      bytes: Array[Byte]
  ): Task[ETLRecord] =
    toImage(dpi, doc, pageIdx, bytes).flatMap {
      // A skipped page still yields a record, but with bytes and mimeType removed, so the PDF
      // bytes are not passed on.
      case Left(lm) => cxt.logT(lm).as(doc -- List("bytes", "mimeType"))
      case Right(d) => Task(d)
    }

  def toImage(
      dpi: Int,
      doc: ETLRecord,
      pageIdx: Int,
      bytes: Array[Byte]
  ): Task[Either[LogMessage, ETLRecord]] =
    Task {
      val document = loadDocument(bytes)
      try {
        val renderer = new PDFRenderer(document)
        // pageIdx is 1-based. For a 3-page document it must lie in 1 to 3, and page 2 is rendered
        // as PDFBox index 1.
        val allowedRange = 1 to document.getNumberOfPages

        if (!allowedRange.contains(pageIdx)) {
          Left(LogMessage.Debug(s"Page $pageIdx not found. Page range: ($allowedRange)"))
        } else {
          // An exception from loading or rendering fails the Task rather than becoming a Left.
          val image = renderer.renderImageWithDPI(pageIdx - 1, dpi)
          val baos  = new BAOS
          ImageIO.write(image, "PNG", baos)
          val newDoc = doc.updated("bytes" -> baos.toByteArray, "mimeType" -> "image/png")
          Right(newDoc)
        }
      } finally document.close()
    }

  def loadDocument(bytes: Array[Byte]): PDDocument =
    Loader.loadPDF(bytes)
}
