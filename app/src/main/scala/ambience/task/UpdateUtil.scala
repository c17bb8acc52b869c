/*
 * Parses a JSON update into an UpdateYMD: required string fields and a value are read, the date
 * must lie within a day of now, and Update.fromJson builds the update; the first failure becomes
 * the Left message. Also escapes text for HTML content.
 */
package ambience.task

import io.circe.Json
import java.util.Calendar

object UpdateUtil {

  import Update._

  /**
   * One day in milliseconds.
   */
  val MaxYMDDiff: Long = 86400 * 1000L

  def fromJson(json: Json): Either[String, Update.UpdateYMD] = {
    val hc = json.hcursor
    for {
      ymdStr      <- hc.downField("ymd").as[String].left.map(_.toString)
      ymd         <- YMD(ymdStr)
      typeId      <- hc.downField("typeId").as[String].left.map(_.toString)
      containerId <- hc.downField("containerId").as[String].left.map(_.toString)
      partId      <- hc.downField("partId").as[String].left.map(_.toString)
      value       <- hc.downField("value").focus.toRight("Missing value")
      _           <- handleBadYmd(ymd)
      update      <- Update.fromJson(value, typeId, PartInfo(containerId, partId))
    } yield UpdateYMD(update, ymd)
  }

  def handleBadYmd(ymd: YMD): Either[String, Unit] = {
    val incoming = Calendar.getInstance()
    // Calendar months are zero-based, hence month - 1; the time is set to local midnight.
    incoming.set(ymd.year, ymd.month - 1, ymd.day, 0, 0, 0)
    val diff = math.abs(incoming.toInstant.toEpochMilli - System.currentTimeMillis())
    // Midnight two days ahead differs from now by about 172,800,000 ms, so it is rejected.
    if (diff > MaxYMDDiff) {
      Left(s"Bad YMD difference for ${ymd.value}: $diff")
    } else Right(())
  }

  // Escaping

  import org.owasp.encoder.Encode

  def escape(s: String): String = Encode.forHtmlContent(s)

}
