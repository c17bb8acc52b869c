package ambience.gitdeploy

import com.alvator.arch.{Clock, CustomSysConfig, Elixir, SystemClock, SystemConfig}
import com.alvator.mongodb.{DefaultMongoDB, MongoDB}
import ambience.module.ConfigLoader
import com.typesafe.config.Config

object Init {
  /**
   * A lazy val runs these registrations at most once, however often runOnce is referenced.
   */
  lazy val runOnce: Unit = {
    // the program's configuration, as ambience.Main loads it, unless the running program has registered it
    if (Elixir.getOpt[Config].isEmpty) Elixir.registerInstance[Config](ConfigLoader.config())
    Elixir.register[SystemConfig, CustomSysConfig]
    Elixir.registerInstance[Clock](SystemClock)
    Elixir.register[MongoDB, DefaultMongoDB]
    Elixir.get[MongoDB]
  }
}
