/*
 * Chooses how OCR is run for one configuration. The apply method dispatches on the holder's runner
 * type to the HTTP or script runner, and each returns either an error message or the recognised
 * text.
 */
package ambience.ocr.crop

import ambience.ocr.crop.OCRRunner.OCRValue
import ambience.ocr.host.OCRJsonHolder
import ambience.ocr.validation.FieldValidationHolder
import com.alvator.arch.LoggingHelper2

trait OCRRunner {
  def run(ocrHolder: OCRJsonHolder, fh: FieldValidationHolder, bytes: Array[Byte]): Either[String, OCRValue]
}

object OCRRunner extends LoggingHelper2 {
  final case class OCRValue(value: String)

  def apply(ocrHolder: OCRJsonHolder, fh: FieldValidationHolder, bytes: Array[Byte]): Either[String, OCRValue] = ocrHolder.runnerType match {
    case "http" => HttpRunner.run(ocrHolder, fh, bytes)
    case "script" => ScriptRunner.run(ocrHolder, fh, bytes)
    // Any other value, including a differently cased name such as "HTTP", is logged and falls back
    // to the script runner instead of failing.
    case other =>
      log.error(s"Unknown OCR Runner type:$other defaulting to 'script'")
      ScriptRunner.run(ocrHolder, fh, bytes)
  }
}
