package workflow.designer

import org.scalajs.dom

class AutoSaveManager(testInterval: Long, saveAfter: Long, doSave: () => Unit) {

  private var lastChange: Option[Long] = None

  dom.window.setInterval(() => testLastChange, testInterval)

  private def testLastChange: Unit =
    lastChange.foreach { ch =>
      // Saves only once more than saveAfter ms have passed since the change.
      if ((ch + saveAfter) < System.currentTimeMillis) {
        saveNow
      }
    }

  def setState(clientState: ClientState): Unit =
    lastChange = clientState.lastChange

  def saveNow: Unit = {
    doSave()
    // Reset so the poll does not save again until setState reports a change.
    lastChange = None
  }

}

object AutoSaveManager {

  /** What the auto-save reads of a client state: the time of its last change, in ms. */
  trait ClientState {
    def lastChange: Option[Long]
  }

}
