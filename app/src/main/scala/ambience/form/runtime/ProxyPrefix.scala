/*
 * Derives a URL path prefix from the configured WebURL once, on first access, giving an empty
 * string when that path is blank, just "/", or the URL fails to parse.
 */
package ambience
package form.runtime

import module.*

import java.net.URI
import scala.util.Try
import scala.util.Failure
import scala.util.Success

import com.alvator.arch.*

object ProxyPrefix extends LoggingHelper2:

   lazy val projectConfig = Elixir.get[ProjectConfig]

   lazy val value = Try(URI.create(projectConfig.WebURL).getPath()) match
      case Success("") =>
         log.info("No proxyPrefix")
         ""
      case Success("/") =>
         log.info("No proxyPrefix")
         ""
      // One leading slash is stripped, then one is added back, so a path of "/app/" yields "/app/"
      // with its trailing slash kept.
      case Success(s) =>
         log.info("Using proxyPrefix: " + "/" + s.stripPrefix("/"))
         "/" + s.stripPrefix("/")
      case Failure(ex) =>
         log.error("Unable to parse " + projectConfig.WebURL + ": " + ex)
         ""
