package ambience.module

import com.alvator.gravity.Gravity.{Handler, Segment}

/** A module that also answers at top-level segments besides its own `/<id>/`. */
trait ExtraRouteSupplier {
  def extraRoutes: List[ExtraRouteSupplier.ExtraRoute]
}

object ExtraRouteSupplier {
  final case class ExtraRoute(segment: Segment, handler: Handler)
}
