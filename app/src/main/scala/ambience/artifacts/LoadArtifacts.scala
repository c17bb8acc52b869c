/*
 * Loads every explored artifact with its duplicate connections removed, then adds a placeholder
 * artifact for each connection target that matches no loaded artifact of that type by id or by
 * name.
 */
package ambience
package artifacts

import ambience.api._
import monix.eval._

object LoadArtifacts {
  val Missing = Artifact.Url("<Missing>")
  final case class IdCoord(targetType: Artifact.Type, id: Artifact.Id)
  final case class NameCoord(targetType: Artifact.Type, name: Artifact.Name)

  /**
    * Fully loads all artifacts, with no missing references, or duplicate connections.  Artifacts may be duplicated
    */
  def apply(): Task[List[Artifact]] = {

    // toListL collects the whole stream before any lookup, so a connection can resolve to an
    // artifact that appears later in the stream.
    ArtifactExplorer.allArtifacts.map(removeDuplicationConnections).toListL.map{ list =>
      val allIds = list.map(a => IdCoord(a.artifactType, a.id)).toSet
      val allNames = list.map(a => NameCoord(a.artifactType, a.name)).toSet

      val missing = list
        .flatMap(_.connections)
        .flatMap(buildMissing(allIds, allNames))
        .distinct

      list ++ missing
    }
  }

  def removeDuplicationConnections(a: Artifact): Artifact = a.copy(connections = a.connections.distinct)

  def buildMissing(allIds: Set[IdCoord], allNames: Set[NameCoord])(c: Artifact.Connection): Option[Artifact] ={
    c.target match {
      case aid: Artifact.Id =>
        if(!allIds.contains(IdCoord(c.targetType, aid)))
          // Only the id is known here, so the placeholder gets an empty name.
          Some(Artifact(c.targetType, aid, name=Artifact.Name(""), Missing, connections = List()))
        else None
      case an: Artifact.Name =>
        if(!allNames.contains(NameCoord(c.targetType, an)))
          // The id is built from the type and the name, so repeated references to one missing name
          // give the same id.
          Some(Artifact(c.targetType, Artifact.Id(newMissingUUID(c.targetType, an)), an, Missing, connections = List()))
        else None
    }
  }
  def newMissingUUID(at: Artifact.Type, an: Artifact.Name): String = s"missing-$at-$an"
}
