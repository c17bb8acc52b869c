package ambience.etl.timestamp

import java.time.ZoneId

import scala.jdk.CollectionConverters._

import ambience.panel.Panel.SelectChoice
import io.circe.Json

object ZoneSupport {

  /** UTC ("Z") first, then the zone ids the JVM knows, sorted. */
  lazy val ZoneChoices: List[SelectChoice] =
    ("Z" :: ZoneId.getAvailableZoneIds.asScala.toList.sorted).map(z => SelectChoice(z, Json.fromString(z)))
}
