/*
 * Narrows a data source by request parameters: non-composite sources pass through unchanged, while
 * a composite picks a child by name under elx.go, else by diagram node id under elx.go.id, else
 * stays itself.
 */
package com.alvator.data2.datasource.composite

object CompositeDSHelper {
  import com.alvator.data2._
  import com.alvator.ensemble.canvas.InOutGO

  val GO   = "elx.go"
  val GOId = "elx.go.id"

  def resolve(ds: IDataSource, params: Map[String, String]): IDataSource =
    ds match {
      case cds: CompositeDataSource => resolveComposite(cds, params)
      case _ => ds
    }

  def resolveComposite( cds: CompositeDataSource
                      , params: Map[String, String]
                      ): IDataSource =
    params.get(GO) match {
      case Some(goName) => cds.getDataSource(goName)
      case None =>
        params.get(GOId) match {
          case Some(goId) =>
            cds.getDiagram.getNode(goId) match {
              case go: InOutGO =>
                // Rebuilds from the InOutGO node before fetching that node's source; any other
                // node kind, or a missing id, keeps the whole composite.
                cds rebuildFromDiagram go
                cds getDataSource go
              case _ => cds
            }
          case None => cds
        }
    }
}
