/*
 * Holds one OCR reading: the raw recognized text, optional read and correct values, and defaulted
 * optional metadata.
 */
package ambience.ocr

import io.circe.Json

final case class OCRResult(
    ocrString: String,
    ocrValueOpt: Option[String],
    correctValueOpt: Option[String],
    i18nKeyOpt: Option[String] = None,
    userAction: Option[Json] = None,
    locale: Option[String] = None,
    ocrArgs: Option[String] = None
)
