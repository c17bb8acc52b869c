package ambience.api

import com.alvator.arch.DataBytes
import monix.eval.Task

/** Files served under `<web url>/web-store/<filename>` for a while, e.g. binaries of ETL results. */
trait WebStore {
  def add(filename: String, bytes: DataBytes): Task[Unit]
}

object WebStore {
  /** When a stored file goes. */
  sealed trait Expires
  object Expires {
    case object Default extends Expires
    final case class AfterMs(ms: Long) extends Expires
    final case class AtMs(time: Long) extends Expires
  }
}
