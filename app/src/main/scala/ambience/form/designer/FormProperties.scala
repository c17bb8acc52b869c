package ambience.form.designer

import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config

// form renderer properties, taken from ambience.form.properties and rendered as JSON
object FormProperties extends LoggingHelper2 {
  lazy val root: Config = Elixir.get[Config].getConfig("ambience.form.properties")
  /**
   * Both vals are lazy, so the config is read and rendered once on first use and later changes are
   * not seen.
   */
  lazy val value: String = root.root.render(ConfigUtil.jsonOptions)
}
