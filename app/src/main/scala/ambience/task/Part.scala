/*
 * Holds one task part, with a default for every field, and circe JSON codecs derived from its
 * constructor. The part serves as a Dependent through its id and dependsOnId, and can be turned
 * into an update key.
 */
package ambience.task

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class Part(
    override val _id: String = "",
    containerId: String = "",
    parentId: String = "",
    override val dependsOnId: String = "",
    name: String = "",
    labels: Set[Label] = Set.empty,
    description: String = "",
    priority: Priority = Priority.Normal,
    attachments: Vector[Attachment] = Vector.empty,
    hyperlinks: Vector[Hyperlink] = Vector.empty,
    history: Vector[History] = Vector.empty,
    assignedTo: String = "",
    estimatedTimeUnits: Int = 0,
    actualTimeUnits: Int = 0,
    dueDate: String = "",
    blockers: Vector[Blocker] = Vector.empty,
    status: Status = Status.NotStarted,
    watchers: Set[Watcher] = Set.empty
) extends Dependent {

  /**
   * Shows the id and name separated by one space.
   */
  override def toString: String =
    s"${_id} $name"

  /**
   * Passes the container id first, then this part's own id.
   */
  def partInfo: Update.PartInfo = Update.PartInfo(containerId, _id)

}

object Part {
  /**
   * withDefaults lets decoding fill absent keys from the constructor defaults, so {"name":"x"}
   * decodes with status NotStarted and priority Normal.
   */
  private given Configuration = Configuration.default.withDefaults
  implicit val encoder: Encoder[Part] = ConfiguredEncoder.derived[Part]
  implicit val decoder: Decoder[Part] = ConfiguredDecoder.derived[Part]
}
