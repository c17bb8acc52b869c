/*
 * Plain immutable records holding a labelled count for each supplier, plus a wrapper around a list
 * of them.
 */
package ambience
package workgroups

final case class ArtifactCount(supplierId: String, label: String, number: Int)

final case class ArtifactCounts(artifactCounts: List[ArtifactCount])
