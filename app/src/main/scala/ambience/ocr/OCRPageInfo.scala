/*
 * Turns an OCR page batch into compact JSON with circe's derived codecs, then Base64, so it
 * travels as one string; decodeBase64 reverses encodeBase64.
 */
package ambience.ocr

import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._

import java.util.Base64

object OCRPageInfo {
  def encodeBase64(info: OCRPageInfo): String = {
    val jsonString = info.asJson.noSpaces
    new String(Base64.getEncoder.encode(jsonString.getBytes()))
  }

  def decodeBase64(base64Str: String): Option[OCRPageInfo] = {
    decode[OCRPageInfo](new String(Base64.getDecoder.decode(base64Str))) match {
      case Right(value) => Some(value)
      // Malformed JSON gives None, but invalid Base64 throws in the decoder instead.
      case Left(ex) => None
    }
  }
}

final case class OCRPageInfo(batchedItems: List[OCRInfo], batchedStartIndex: Int, batchedRetUrl: String)
