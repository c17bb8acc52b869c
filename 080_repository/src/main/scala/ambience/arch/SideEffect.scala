package ambience.arch

/** Marks a block run only for its effect (appending to a log buffer, say); what it gives is dropped. */
object SideEffect {
  def run(fn: => Any): Unit = { fn; () }
}
