/*
 * Defines the fixed set of task statuses, each with a string id that is its JSON form. Encoding
 * writes the id as a JSON string. Decoding reads a string and looks it up in a map built from the
 * list of all statuses.
 */
package ambience.task

import io.circe._

sealed trait Status extends Product with Serializable {
  def id: String
}

object Status {
  case object NotStarted extends Status {
    val id = "NotStarted"
  }

  case object InProgress extends Status {
    val id = "InProgress"
  }
  case object Paused extends Status {
    val id = "Paused"
  }
  case object Completed extends Status {
    val id = "Completed"
  }
  case object Cancelled extends Status {
    val id = "Cancelled"
  }
  case object Blocked extends Status {
    val id = "Blocked"
  }

  implicit val encoder: Encoder[Status] = new Encoder[Status] {
    def apply(a: Status): Json = Json.fromString(a.id)
  }

  implicit val decoder: Decoder[Status] = new Decoder[Status] {
    def apply(c: HCursor): Decoder.Result[Status] =
      // A non-string JSON value fails in as[String]; an unknown string such as "Done" gives a
      // DecodingFailure with an empty history.
      c.as[String].flatMap(s => fromString(s).toRight(DecodingFailure(s"Not a valid status: $s", Nil)))
  }
  val all: List[Status] = List(NotStarted, InProgress, Paused, Blocked, Completed, Cancelled)
  /**
   * Keys are the exact ids, so lookup is case-sensitive: "completed" returns None.
   */
  val idMap: Map[String, Status] = all.map(s => s.id -> s).toMap

  def fromString(id: String): Option[Status] = idMap.get(id)
}
