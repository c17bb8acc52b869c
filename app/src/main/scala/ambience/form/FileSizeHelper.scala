/*
 * Parses size strings such as "1.5 GB" into byte counts using 1024-based multipliers. It also
 * reads a value/unit pair from a JSON object.
 */
package ambience
package form

import io.circe.JsonObject

object FileSizeHelper {

    final case class FileSize(value: String = "", unit: String = "")

    val units = "KB" :: "MB" :: "GB" :: "TB" :: "PB" :: "EB" :: "ZB" :: "YB" :: Nil

    /**
     * Input is uppercased first, so "10mb" matches. One optional whitespace may separate number
     * and unit, and anchors require the whole string to match.
     */
    val pattern = raw"^(\d+(?:\.\d+)?)\s?(${units.mkString("|")})$$".r

    val OneKB = 1024L
    val OneMB: Long = OneKB * OneKB
    val OneGB: Long = OneMB * OneKB
    val OneTB: Long = OneGB * OneKB
    val OnePB: Long = OneTB * OneKB
    val OneEB: Long = OnePB * OneKB

    def apply(s: String): Option[Long] = pattern.findFirstMatchIn(s.toUpperCase) match {
        case Some(m) => m.group(2) match {
            // Example: "1.5 GB" gives 1.5 * 1073741824 = 1610612736 bytes.
            case "KB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneKB).toLong)
            case "MB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneMB).toLong)
            case "GB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneGB).toLong)
            case "TB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneTB).toLong)
            case "PB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OnePB).toLong)
            case "EB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneEB).toLong)
            // ZB and YB products exceed the Long range, so the Double-to-Long conversion yields
            // Long.MaxValue.
            case "ZB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneEB * OneKB).toLong)
            case "YB" => Some((m.group(1).toDoubleOption.getOrElse(0d) * OneEB * OneKB * OneKB).toLong)
            case _ => None
        }
        case None => None
    }

    /**
     * Returns None unless both "value" and "unit" exist and are JSON strings.
     */
    def extract(obj: JsonObject): Option[FileSize] = {
        for {
            value <- obj("value").flatMap(_.asString)
            unit <- obj("unit").flatMap(_.asString)
        } yield FileSize(value, unit)
    }

}
