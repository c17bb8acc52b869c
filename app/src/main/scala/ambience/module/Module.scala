package ambience.module

import com.alvator.gravity.Gravity.Handler

/**
 * A web module: mounted at `/<id>/`, listed in the menu at `url` (empty when not listed), and
 * guarded by the privilege `mod-<id>`.
 */
trait Module {
  def id: String
  def name: String
  def url: String
  def route: Handler
}
