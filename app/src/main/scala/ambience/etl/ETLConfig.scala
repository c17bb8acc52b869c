/*
 * Exposes ETL logging switches read from the Config that Elixir provides.
 */
package ambience.etl

import com.alvator.arch.Elixir
import com.typesafe.config.Config

object ETLConfig {
  lazy val config : Config = Elixir.get[Config]

  /**
   * Both values load when Logging is first accessed, and a missing key makes getBoolean throw.
   */
  object Logging {
    val WriteToServerLog: Boolean = config.getBoolean("ambience.etl.logging.write-to-server-log")
    val WriteToJobLog: Boolean = config.getBoolean("ambience.etl.logging.write-to-job-log")
  }
}
