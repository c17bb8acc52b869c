/*
 * Registers the etl API implementations with Elixir, guarded so that registration runs at most
 * once.
 */
package ambience.etl

import java.util.concurrent.atomic.AtomicBoolean

import ambience.api.{ChainRunner, ChainSetAPI, Jobs}
import ambience.etl.runtime.ChainRunnerImpl
import com.alvator.arch.Elixir

object ModuleRegistration {

  private val isInit = new AtomicBoolean()

  /**
    * Initialise the etl API implementations in Elixir
    */
  def init(): Unit = {
    // getAndSet flips the flag atomically, so only the first caller registers, and repeated or
    // concurrent calls do nothing.
    if (!isInit.getAndSet(true)) {
      Elixir.register[ChainSetManager]
      Elixir.registerInstance[ChainSetLookup](ChainSetLookupImpl)
      Elixir.register[Jobs, JobsAPI]
      Elixir.register[ChainRunner, ChainRunnerImpl]
      Elixir.registerInstance[ChainSetAPI](ChainSetAPIImpl)
    }
  }

}
