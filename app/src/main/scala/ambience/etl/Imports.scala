/*
 * Builds a JSON response listing the chainset artifacts a user may see, padded with placeholder
 * artifacts for connection targets that no listed artifact matches. apply ANDs the user's access
 * filter with a check that "name" exists, streams matching documents from the chainsets collection
 * and turns each into an artifact with its connections. The collected list then goes through
 * buildMissing before encoding. Placeholders carry the Missing url and no connections.
 */
package ambience
package etl

import api.Artifact
import api.Artifact.{ Connection, Id, Name, Type, Url }
import codex.URFilter
import com.alvator.codex.{ CodexFilter => FLT }
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.I18N.Language
import io.circe.syntax._
import module.UserDB.User
import monix.reactive.Observable

object Imports {

  def apply(
    module: ETLDesignerModule,
    user: User,
    language: Language,
    chainsetId: String
  ) = URFilter.accessFilterT(user) flatMap { userFilter =>
    val filter = FLT.And(userFilter, FLT.Exists("name"))
    val all = for {
      cltn        <- Observable.fromTask(ETLCollections.chainsetsCltnT)
      doc         <- cltn findO filter
      id          <- ArtifactSupplier getId doc
      name        <- ArtifactSupplier getName doc
      // The connection stream is drained to a list here, so each document yields exactly one
      // artifact.
      connections <- Observable.fromTask(ArtifactSupplier.getConnections(doc).toListL)
    } yield ArtifactSupplier.buildArtifact(id, name, connections)
    all.toListL map (list => GravityResponse.json(buildMissing(list).asJson))
  }

  // Adds placeholder artifacts for connection targets that aren't among the given artifacts.
  def buildMissing(artifacts: List[Artifact]): List[Artifact] = {

    // Lookups key on type plus id (or type plus name), so the same id under a different type still
    // counts as missing.
    val allIds   = (artifacts map (a => IdCoord(a.artifactType, a.id))).toSet
    val allNames = (artifacts map (a => NameCoord(a.artifactType, a.name))).toSet

    (artifacts ++ (artifacts flatMap (_.connections) flatMap (c => buildMissing(allIds, allNames)(c)))).distinct
  }

  def buildMissing(allIds: Set[IdCoord], allNames: Set[NameCoord])(c: Connection): Option[Artifact] =
    c.target match {
      case id: Id =>
        // An unresolved id reference gets an empty name, since only its id is known.
        if (allIds contains IdCoord(c.targetType, id)) None else Some {
          Artifact(c.targetType, id, Name(""), Missing, Nil)
        }
      case name: Name =>
        if (allNames contains NameCoord(c.targetType, name)) None else Some {
          // An unresolved name reference gets an id built from type and name, e.g. type value
          // "table" and name "orders" give "missing-table-orders", so repeated references produce
          // the same id.
          Artifact(c.targetType, Id(newMissingUUID(c.targetType, name)), name, Missing, Nil)
        }
    }

  final case class IdCoord(targetType: Type, id: Id)
  final case class NameCoord(targetType: Type, name: Name)

  val Missing = Url("<Missing>")

  def newMissingUUID(at: Type, an: Name) =
    s"missing-${at.value}-${an.value}"
}
