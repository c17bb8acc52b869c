package ambience.etl

import ambience.module.UserDB.User
import monix.eval.Task

/** For testing situations where you don't want to or can't set up dependencies for chainsets that are imported. */
object EmptyChainSetLookup extends ChainSetLookup {
  /**
   * Every lookup yields None, as if no chainset existed.
   */
  def getChainSet(user: User, csId: ChainSetIdentifier): Task[Option[ETLChainSet]] = Task.now(None)
}
