/*
 * Serves the dashboard view lookup from the gisexplorers collection.
 */
package ambience.dashboard

import ambience.dashboard.Collections.gisexplorersT

object GetGisView extends GetForDashboardId {
  val colT = gisexplorersT
}
