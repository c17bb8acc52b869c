package ambience.api

import com.alvator.gravity.Gravity.Handler

/** Redirects short links (the path below its segment) to their targets. Registered by the redirect module. */
trait LinkRedirector {
  def route: Handler
}
