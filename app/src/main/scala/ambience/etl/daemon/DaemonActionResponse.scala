/*
 * Builds compact JSON error replies for daemon actions; each helper sets a fixed errType tag, and
 * only error carries a message.
 */
package ambience.etl.daemon

import io.circe.generic.auto._
import io.circe.syntax._

final case class DaemonActionResponse(
    errType: String,
    name: String,
    msg: Option[String]
)

object DaemonActionResponse {
  def notRunning(name: String): String =
    // Circe's derived encoder keeps field order and writes None as null, e.g.
    // {"errType":"NotRunning","name":"x","msg":null}.
    DaemonActionResponse("NotRunning", name, None).asJson.noSpaces

  def timeout(name: String): String =
    DaemonActionResponse("Timeout", name, None).asJson.noSpaces

  def error(name: String, msg: String): String =
    DaemonActionResponse("Error", name, Some(msg)).asJson.noSpaces
}
