/*
 * Wraps a dashboard view identifier string in a distinct value-class type that accepts any string.
 */
package ambience.dashboards

final case class DashboardViewId(value: String) extends AnyVal
