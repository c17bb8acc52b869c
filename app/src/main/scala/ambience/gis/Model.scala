/*
 * Wraps ID and name strings in separate value classes so they can't be mixed up at compile time.
 * Each has a circe codec that writes and reads it as a bare JSON string. Plain case classes then
 * describe datasets: the subsets under a name, a chosen name and subset pair, and a full
 * definition with schema and geo flag.
 */
package ambience
package gis

import com.alvator.coredata.*
import io.circe.*

object Model:

  object Id:
    // Encoded as a bare JSON string
    implicit val codec: Encoder[Id] & Decoder[Id] = new Encoder[Id] with Decoder[Id] {
      def apply(n: Id): Json = Json.fromString(n.value)
      // Decoding fails with a circe error if the JSON value is not a string, so numbers or objects
      // are rejected rather than converted.
      def apply(c: HCursor): Decoder.Result[Id] = c.as[String].map(Id(_))
    }


  final case class Id(value: String = "") extends AnyVal

  object ExplorerId:
    // Encoded as a bare JSON string
    implicit val codec: Encoder[ExplorerId] & Decoder[ExplorerId] = new Encoder[ExplorerId] with Decoder[ExplorerId] {
      def apply(n: ExplorerId): Json = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[ExplorerId] = c.as[String].map(ExplorerId(_))
    }


  final case class ExplorerId(value: String = "") extends AnyVal

  object ExplorerName:
    // Encoded as a bare JSON string
    implicit val codec: Encoder[ExplorerName] & Decoder[ExplorerName] = new Encoder[ExplorerName] with Decoder[ExplorerName] {
      def apply(n: ExplorerName): Json = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[ExplorerName] = c.as[String].map(ExplorerName(_))
    }


  final case class ExplorerName(value: String = "") extends AnyVal

  object ProviderId:
    // Encoded as a bare JSON string
    implicit val codec: Encoder[ProviderId] & Decoder[ProviderId] = new Encoder[ProviderId] with Decoder[ProviderId] {
      def apply(n: ProviderId): Json = Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[ProviderId] = c.as[String].map(ProviderId(_))
    }


  final case class ProviderId(value: String = "") extends AnyVal

  /**
   * Subsets are a Set, so duplicate subset names collapse and their order is not kept.
   */
  final case class DatasetChoices(name: String, subsets: Set[String])

  final case class DatasetId(name: String = "", subset: String = "")

  /**
   * Unlike DatasetId, every field must be supplied because none has a default.
   */
  final case class DatasetDefinition(name: String, subset: String, schema: Data.Schema, isGeo: Boolean)
