/*
 * Pairs x and y arrays with a mode as one Plotly trace, scatter by default.
 */
package ambience.dataExplorer

case class PlotlyTrace(
  x: Array[Double]
, y: Array[Double]
, mode: String
, `type`: String = "scatter"
)
