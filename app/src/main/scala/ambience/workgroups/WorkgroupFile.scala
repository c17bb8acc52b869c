/*
 * Holds the shape of a saved workgroup: name, id, role access and raw-JSON artifact lists per
 * supplier, with the companion's current version of 2.
 */
package ambience.workgroups

import io.circe.Json

object WorkgroupFile {
  val version = 2
}

final case class WorkgroupFile(
  version: Int,
  name: String,
  _id: String,
  access: Access,
  artifactLists: List[ArtifactList]
)

final case class ArtifactList(supplierId: String, artifacts: List[Json])

final case class Access(roles: List[String])
