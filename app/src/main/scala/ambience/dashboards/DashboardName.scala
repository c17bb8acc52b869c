/*
 * Wraps a dashboard name string in a distinct value-class type that performs no validation.
 */
package ambience.dashboards

final case class DashboardName(value: String) extends AnyVal
