/*
 * Describes a controllable ingestion source whose start, pause and resume are deferred Monix
 * tasks, and whose status reports one of four lifecycle states.
 */
package ambience.ingester

import ambience.ingester.IngestionController.Status
import monix.eval.Task

trait IngestionController {

  def name: String

  def start: Task[Unit]

  def pause: Task[Unit]

  def resume: Task[Unit]

  def status: Task[Status]
}

object IngestionController {

  sealed trait Status
  case object NotStarted extends Status
  case object Running    extends Status
  case object Paused     extends Status
  case object Failed     extends Status
}
