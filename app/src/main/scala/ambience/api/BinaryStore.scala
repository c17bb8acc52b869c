package ambience.api

import com.alvator.arch.{DataBytes, Elixir}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/**
 * Stores binary content with JSON metadata in named locations (configured stores such as Azure
 * Blob storage). A content is found by its location and its id there.
 */
trait BinaryStore {
  import BinaryStore._

  def locations: Observable[LocationId]

  def location(id: LocationId): Task[Option[Location]]
}

object BinaryStore {
  final case class LocationId(value: String)

  final case class ContentId(value: String)

  final case class Content(bytes: DataBytes, metadata: Json)

  /** A content anywhere: its location and its id there. */
  final case class Id(locationId: LocationId, contentId: ContentId)

  object Id {
    def apply(locationId: String, contentId: ContentId): Id = Id(LocationId(locationId), contentId)
  }

  /** Content larger than a location takes; the message starts with the size and ends with the limit. */
  class MaxSizeException(val size: Long, val maxSize: Long)
    extends RuntimeException(s"$size bytes is more than the maximum $maxSize")

  /** One store. */
  trait Location {
    def id: LocationId
    def description: String
    def maxSize: Long

    def add(content: Content): Task[ContentId]
    def get(id: ContentId): Task[Option[Content]]
    def getMetadata(id: ContentId): Task[Option[Json]]
    def remove(id: ContentId): Task[Unit]
    def all: Observable[ContentId]
  }

  /** The content with the id, from the registered BinaryStore; None if location or content is missing. */
  def get(id: Id): Task[Option[Content]] =
    Elixir.get[BinaryStore].location(id.locationId).flatMap {
      case Some(location) => location.get(id.contentId)
      case None           => Task.now(None)
    }
}
