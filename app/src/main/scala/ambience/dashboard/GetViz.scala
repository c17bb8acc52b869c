/*
 * Serves the dashboard view lookup from the visualisations collection.
 */
package ambience.dashboard

import ambience.dashboard.Collections.visualisationsT

object GetViz extends GetForDashboardId {
  val colT = visualisationsT
}
