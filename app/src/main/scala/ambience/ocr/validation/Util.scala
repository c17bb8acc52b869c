package ambience.ocr.validation

object Util {

  def padOpt(ocrValue: Option[String], decimals: Int = 2): Option[String] =
    for (ov <- ocrValue) yield pad(ov, decimals)

  // Returns the value unchanged; decimals is not used.
  def pad(ocrValue: String, decimals: Int = 2): String =
    ocrValue

  /**
   * Replaces every single ำ with the two-character sequence ํา.
   */
  def fixChars(str: String): String =
    str.replace("ำ", "ํา")
}
