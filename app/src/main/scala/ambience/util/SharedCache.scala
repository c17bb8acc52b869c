package ambience
package util

import java.util.UUID
import com.alvator.arch.{Clock, Elixir}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexIndex}
import io.circe.{Decoder, Encoder}
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import ONConverter.bsonToRelaxedJson

/** A shared key-value cache stored in a Codex collection; entries expire after `expiryMs`. */
class SharedCache[V] private (name: String, expiryMs: Long) {

  import CodexFilter.Eq
  import CodexIndex.ExpireAt

  val clock: Clock = Elixir.get[Clock]
  val codexDB = Elixir.get[CodexDB]

  /**
   * Memoized so the collection lookup runs once and is shared by every call.
   */
  val cltnT: Task[CodexCollection] = codexDB.getCodexCollection(name).memoize

  /** Initializes shared cache (run this method first, exlactly once). */
  def init(): Task[SharedCache[V]] =
    for {
      c <- cltnT
      _ <- c.createIndexT(ExpireAt("ts"))
    } yield this

  /** Retrieves a cache entry by key. */
  def get(key: String)(implicit d: Decoder[V]): Task[Option[V]] =
    for {
      c   <- cltnT
      rdo <- c.findO(withId(key)).firstOptionL
    } yield rdo match {
      // Returns None for a stored document that no longer decodes as V, rather than failing.
      case Some(doc) => decode(doc)
      case None      => None
    }

  /** Adds a new cache entry, generating a key. */
  def put(value: V)(implicit e: Encoder[V]): Task[String] = {
    val uuid = UUID.randomUUID.toString
    put(uuid, value).map(_ => uuid)
  }

  /** Upserts a cache entry under the given key value. */
  def put(key: String, value: V)(implicit e: Encoder[V]): Task[Unit] = {
    // ts holds the absolute expiry instant (now + expiryMs), the field the "ts" index from init is
    // built on. _id and ts replace any same-named fields of the encoded value.
    val doc = encode(value).updated("_id" -> BsonString(key), "ts" -> BsonDateTime(clock.now + expiryMs))
    cltnT.flatMap(_.upsertOneT(withId(key), doc)).map(_ => ())
  }

  /** Removes a cache entry by key. */
  def remove(key: String): Task[Boolean] =
    cltnT.flatMap(_.deleteOneT(withId(key))).map(_.getDeletedCount > 0)

  /** Converts to a Bson document. */
  protected def encode(value: V)(implicit e: Encoder[V]): Document =
    // V must encode to a JSON object, or Document parsing fails.
    Document(value.asJson.noSpaces)

  /** Converts to the value type. */
  protected def decode(doc: Document)(implicit d: Decoder[V]): Option[V] =
    bsonToRelaxedJson(doc).as[V].toOption

  /** Creates a query filter w.r.t. id. */
  protected def withId(key: String): CodexFilter = Eq("_id", BsonString(key))
}

/** Companion objects. */
object SharedCache {

  /** Factory method. */
  def apply[V](name: String, expiryMs: Int): Task[SharedCache[V]] =
    // Runs init here, so callers only receive an indexed cache.
    new SharedCache[V](name, expiryMs.toLong).init()
}
