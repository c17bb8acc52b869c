/*
 * Collects one supplier's artifacts for a user's workgroup into results tagged with the supplier
 * id: run returns the full list, and countArtifacts returns a count with the supplier's label.
 */
package ambience.workgroups

import ambience.api.WorkgroupsAPI.ArtifactSupplier
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

class ArtifactReader(supplier: ArtifactSupplier) extends LoggingHelper2 {

  def run(user: User, workgroupId: String): Task[ArtifactList] =
    // toListL buffers the whole stream before its size is logged.
    supplier.artifactsWithWorkgroup(user, workgroupId).toListL
      .map(artifacts => {
        log info s"Found ${ artifacts.size } artifacts"
        ArtifactList(supplier.id, artifacts)
      })

  def countArtifacts(user: User, workgroupId: String): Task[ArtifactCount] =
    supplier.artifactCountWithWorkgroup(user: User, workgroupId: String)
      .map(count => ArtifactCount(supplier.id, supplier.label, count))
}
