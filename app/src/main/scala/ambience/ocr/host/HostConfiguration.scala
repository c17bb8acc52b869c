/*
 * Reads the "ocr" section of the project configuration and builds the list of OCR hosts from its
 * "hosts" block. That block is rendered to concise JSON and reparsed with circe. Each object entry
 * gets an "id" field set to its key. getHost and getFirstHost search that list, which is built
 * once on first use.
 */
package ambience.ocr.host

import ambience.module.ProjectConfig
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.ConfigRenderOptions
import io.circe.Json

object HostConfiguration extends LoggingHelper2 {
  import io.circe.parser._

  lazy val projectConfig = Elixir.get[ProjectConfig]

  lazy val ocrPath = projectConfig.pc.getConfig("ocr")
  lazy val enabled = ocrPath.getBoolean("enabled")
  lazy val hostsPath = ocrPath.getConfig("hosts")

  lazy val hosts: List[HostJsonHolder] =
    parse(hostsPath.root.render(ConfigRenderOptions.concise)) match {
      case Right(json) =>
        val hs = json.asObject match {
          case Some(obj) =>
            // Entries whose value is not a JSON object are dropped by the flatMap, so they never
            // become hosts.
            obj.toList.flatMap {
              case (host, j) =>
                j.asObject.map(o => o.add("id", Json.fromString(host)))
            }
          case _ => List()
        }

        hs.map(Json.fromJsonObject) map (HostJsonHolder(_))
      case Left(err) =>
        // On a parse failure the error is logged and the list is empty, so getHost returns None
        // and getFirstHost returns None.
        log.error(err)
        List()
    }

  def getHost(hostId: String): Option[HostJsonHolder] = {
    hosts.find(h => h.id == hostId)
  }

  def getFirstHost: Option[HostJsonHolder] = {
    hosts.headOption
  }
}
