package ambience.arch

/** Runs a block for its effect and drops its value. */
object SideEffect {
  def run(fn: => Any): Unit = {
    val _ = fn
  }
}
