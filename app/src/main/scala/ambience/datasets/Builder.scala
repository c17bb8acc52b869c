/*
 * Closed set of build outcomes; Response is sealed, so matches over its five cases get
 * exhaustiveness checks.
 */
package ambience.datasets

import com.alvator.gravity.Gravity.Header
import monix.reactive.Observable

object Builder {
  sealed trait Response
  final case class JsonResponse(json: String, etag: Option[ETag]) extends Response
  /**
   * Body arrives as a stream of byte-array chunks.
   */
  final case class StreamResponse(headers: List[Header], stream: Observable[Array[Byte]]) extends Response
  case object NotModified extends Response
  case object NotFound extends Response
  final case class BuildError(msg: String) extends Response
}
