/*
 * Fills default fields into a dashboard JSON and stamps a version on it. run deep-merges the input
 * over DashboardDefault, so input values win, and sets "version" to 1 when extractVersion yields
 * 0. That happens when the field is absent, null, not an integer, or 0.
 */
package ambience.dashboard

import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor._
import io.circe.Json

object Migration {
  final case class VersionHolder(version: Option[Int])

  def run(in: Json): Json = {
    import DashboardModule.{DashboardDefault => DashboardDefaultJson}
    import Json._

    var out = DashboardDefaultJson deepMerge in
    var version = extractVersion(out)

    if (version == 0) {
      out = JsonProcessor.run(Add(None, "version", fromInt(1)))(out)
      version = 1
    }
    out
  }

  def extractVersion(json: Json): Int = {
    import io.circe.generic.auto._

    json.as[VersionHolder].toOption.flatMap(_.version).getOrElse(0)
  }

  val EmptyArray = Json.fromValues(Nil)
}
