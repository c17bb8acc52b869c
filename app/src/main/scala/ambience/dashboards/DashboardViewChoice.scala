/*
 * Pairs a dashboard string with an ordered list of view strings, using plain strings.
 */
package ambience.dashboards

final case class DashboardViewChoice(dashboard: String, views: List[String])
