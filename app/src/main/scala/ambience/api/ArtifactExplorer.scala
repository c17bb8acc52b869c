package ambience.api

import monix.reactive.Observable

/**
 * The artifacts (chainsets, datasets, dashboards, workflows, ...) of all modules with their
 * connections, for the artifacts explorer. Each module registers a Supplier of its artifacts.
 */
object ArtifactExplorer {
  trait Supplier {
    def artifacts: Observable[Artifact]
  }

  @volatile private var suppliers: List[Supplier] = Nil

  def register(supplier: Supplier): Unit = synchronized {
    if (!suppliers.contains(supplier)) suppliers = suppliers :+ supplier
  }

  /** The artifacts of every registered supplier, one supplier after another. */
  def allArtifacts: Observable[Artifact] = Observable.fromIterable(suppliers).concatMap(_.artifacts)
}
