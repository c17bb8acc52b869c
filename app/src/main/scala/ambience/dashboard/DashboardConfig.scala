/*
 * Reads the dashboard section of the application config into script settings and response headers,
 * logging each header when the class is built.
 */
package ambience.dashboard

import com.typesafe.config.Config

import com.alvator.arch.util.ConfigUtil._
import com.alvator.arch.LoggingHelper2

class DashboardConfig(ambienceConfig: Config) extends LoggingHelper2 {

  /**
   * Typesafe Config throws if the dashboard section is missing, so construction fails early.
   */
  val pc = ambienceConfig getConfig "dashboard"

  import pc._

  val WebScript = getString("web.script")
  val EditorWebScript = getString("web.editor-script")
  // headers with an empty value are skipped
  val WebResponseHeaders = getStringMap(pc, "web.response-headers")
    .filter(_._2.nonEmpty)
    .map{case (n, v) => com.alvator.gravity.Gravity.Header(n, v)}
    .toList

  // Runs in the constructor, so the headers are logged once per instance.
  WebResponseHeaders foreach {
    h => log.info("Dashboard WebResponseHeader: "+h.name+"="+h.value)
  }

}
