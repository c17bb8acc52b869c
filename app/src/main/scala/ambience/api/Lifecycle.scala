package ambience.api

import monix.eval.Task

/** The program's lifecycle: jobs run through it so that a restart can wait for them. */
trait Lifecycle {
  def runJob[T](task: Task[T]): Task[T]

  def isRestartSupported: Boolean
}

/** Where the program cannot be restarted: jobs just run. */
object NoLifecycle extends Lifecycle {
  def runJob[T](task: Task[T]): Task[T] = task

  val isRestartSupported: Boolean = false
}
