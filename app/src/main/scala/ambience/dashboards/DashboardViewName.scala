/*
 * Wraps a dashboard view name string in a distinct type.
 */
package ambience
package dashboards

/**
 * Extending AnyVal usually avoids allocating a wrapper object.
 */
final case class DashboardViewName(value: String) extends AnyVal
