package ambience.etl

import ambience.module.UserDB.User
import monix.eval.Task

/** The main implementation of ChainSetLookup. Use this one unless in a test. */
object ChainSetLookupImpl extends ChainSetLookup {
  /**
   * Delegates to ChainSetLoader, so results are access-filtered and imports resolved.
   */
  def getChainSet(user: User, csId: ChainSetIdentifier): Task[Option[ETLChainSet]] = {
    ChainSetLoader.getChainSet(user, csId)
  }
}
