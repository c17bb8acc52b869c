package ambience.gitdeploy

import com.alvator.arch.{Clock, CustomSysConfig, Elixir, SystemClock, SystemConfig}
import com.alvator.mongodb.{DefaultMongoDB, MongoDB}

object Init {
  /**
   * A lazy val runs these registrations at most once, however often runOnce is referenced.
   */
  lazy val runOnce: Unit = {
    Elixir.register[SystemConfig, CustomSysConfig]
    Elixir.registerInstance[Clock](SystemClock)
    Elixir.register[MongoDB, DefaultMongoDB]
    Elixir.get[MongoDB]
  }
}
