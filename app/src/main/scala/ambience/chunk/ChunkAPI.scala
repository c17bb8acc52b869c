/*
 * Content-addresses byte arrays: DefaultChunkBuilder names each chunk by the hex SHA-256 digest of
 * its bytes, so identical bytes get identical ids.
 */
package ambience.chunk

import java.security.MessageDigest

import com.alvator.arch.util.ByteUtil
import io.circe.{Decoder, Encoder, HCursor}

object ChunkAPI {
  trait Chunk {
    def id: ChunkId
    def bytes: Array[Byte]
  }

  object ChunkId {
    /**
     * Encodes an id as a bare JSON string rather than an object with a value field.
     */
    implicit val codec: Encoder[ChunkId] & Decoder[ChunkId] = new Encoder[ChunkId] with Decoder[ChunkId] {
      def apply(n: ChunkId) = io.circe.Json.fromString(n.value)
      def apply(c: HCursor): Decoder.Result[ChunkId] = c.as[String].map(ChunkId(_))
    }
  }
  final case class ChunkId(value: String) extends AnyVal

  trait ChunkBuilder {
    def buildChunk(bytes: Array[Byte]): Chunk
  }

  object DefaultChunkBuilder extends ChunkBuilder {
    val HashName = "SHA-256"
    def buildChunk(bytes: Array[Byte]): DefaultChunk = {
      // Fetched per call because MessageDigest instances keep internal state and cannot be shared
      // across threads.
      val sha256md = MessageDigest getInstance HashName
      DefaultChunk(ChunkId(ByteUtil.toHex(sha256md.digest(bytes))), bytes)
    }
  }

  final case class DefaultChunk(id: ChunkId, bytes: Array[Byte]) extends Chunk

}
