/*
 * Runs OCR by posting image bytes to an HTTP service. Context.apply collects the service URL and
 * the -l, --oem and --psm values, and run hands the result to postOCR. postOCR sends a multipart
 * POST and wraps the response body as an OCRValue, turning failures into Left strings.
 */
package ambience.ocr.crop

import ambience.ocr.crop.OCRRunner.OCRValue
import ambience.ocr.host.OCRJsonHolder
import ambience.ocr.validation.FieldValidationHolder
import com.alvator.arch.LoggingHelper2
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.entity.mime.{HttpMultipartMode, MultipartEntityBuilder}
import org.apache.hc.client5.http.impl.classic.{BasicHttpClientResponseHandler, HttpClientBuilder}
import org.apache.hc.core5.http.ContentType

object HttpRunner extends OCRRunner with LoggingHelper2 {
  final case class Context(url: String, lang: String, oem: String, psm: String, bytes: Array[Byte])

  object Context {
    def apply(ocrHolder: OCRJsonHolder, fh: FieldValidationHolder, bytes: Array[Byte]): Option[Context] = {
      // Field-level ocrArgs replace the holder's tesseractArgs entirely rather than merging with
      // them.
      val args = fh.ocrArgs.getOrElse(ocrHolder.tesseractArgs)
      // If the URL or any of the three options is absent, the whole result is None.
      for {
        url  <- ocrHolder.httpRunnerUrl
        lang <- OptionParser.parseOption(args, "-l")
        oem  <- OptionParser.parseOption(args, "--oem")
        psm  <- OptionParser.parseOption(args, "--psm")
      } yield Context(url, lang, oem, psm, bytes)
    }
  }
  override def run(ocrHolder: OCRJsonHolder, fh: FieldValidationHolder, bytes: Array[Byte]): Either[String, OCRValue] =
    Context(ocrHolder, fh, bytes) match {
      case Some(cxt) =>
        postOCR(cxt)

      case None      => Left("Problem parsing Tesseract arguments: " + ocrHolder.tesseractArgs)
    }

  def postOCR(cxt: Context): Either[String, OCRValue] = {
    log.info("HttpRunner running with url:" + cxt.url + ", lang:" + cxt.lang + ", oem:" + cxt.oem + ", psm:" + cxt.psm + " on " + cxt.bytes.length + " bytes")
    val post   = buildPost(cxt)
    // A fresh client is built per call and closed in the finally block on both success and
    // failure.
    val client = HttpClientBuilder.create.build
    try
      // BasicHttpClientResponseHandler returns the body as a string and throws on non-success
      // statuses, which the catch turns into Left.
      Right(OCRValue(client.execute(post, new BasicHttpClientResponseHandler)))
    catch {
      case ex: Exception => Left(String.valueOf(ex))
    }
    finally client.close()
  }

  // Multipart form carrying the image as a named file part plus the Tesseract options
  private def buildPost(cxt: Context): HttpPost = {
    val post    = new HttpPost(cxt.url)
    val builder = MultipartEntityBuilder.create
    builder.setMode(HttpMultipartMode.LEGACY)
    // The image goes in a part named "file" with the fixed filename "ocrFile".
    builder.addBinaryBody("file", cxt.bytes, ContentType.DEFAULT_BINARY, "ocrFile")
    builder.addTextBody(   "lang", cxt.lang)
    builder.addTextBody(    "oem", cxt.oem)
    builder.addTextBody(    "psm", cxt.psm)
    val entity = builder.build
    post.setEntity(entity)
    post
  }

}
