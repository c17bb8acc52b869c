/*
 * Wraps a dashboard identifier string in a distinct value-class type that accepts any string.
 */
package ambience.dashboards

final case class DashboardId(value: String) extends AnyVal
