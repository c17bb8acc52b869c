/*
 * Reads repository items from the Repository collection, one document per path, into File and
 * Folder values. apply fetches one path; fromRoot fetches a path and its ancestors in a single
 * query and returns them nearest first, which AccessChecker.rules scans for the nearest non-empty
 * ACL. Missing or mistyped fields read as defaults instead of failing.
 */
package ambience
package repository

import ambience.chunk.ChunkAPI.ChunkId
import com.alvator.arch.{Elixir, Path, Tags}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonDocument, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import scala.jdk.CollectionConverters._

/** The repository's items as kept in the "Repository" collection, one document per path. */
object Metadata {

  /**
   * by is "*", "user-<id>" or "role-<id>" as AccessChecker matches it; write adds write access to
   * read.
   */
  final case class Access(by: String, write: Boolean)

  /** The access rules set on an item; none means the item takes its parent's. */
  final case class ACL(acl: List[Access])

  sealed trait Item {
    def path: Path
    def acl: ACL
    def tags: Tags
  }

  final case class File(path: Path, acl: ACL, tags: Tags, length: Long, lastModified: Long, chunkIds: List[ChunkId]) extends Item

  final case class Folder(path: Path, acl: ACL, tags: Tags) extends Item

  /**
   * Lazy, so the MongoDB handle is taken from Elixir on first use.
   */
  lazy val repository: RichMongoCollection =
    new RichMongoCollection(Elixir.get[MongoDB].database.getCollection[Document]("Repository"))

  /** The item at the path. */
  def apply(path: Path): Task[Option[Item]] =
    repository.findO(Filters.eq("path", BsonString(path.toString))).firstOptionL.map(_.flatMap(toItem))

  /** The path and each folder above it that exists, nearest first, the root last. */
  def fromRoot(path: Path): Task[List[Item]] = {
    // The path, then each parent while the path is not empty, then "/" added last.
    val paths = Iterator.iterate(path)(_.parent).takeWhile(!_.isEmpty).toList :+ Path("/")
    // One query with $in over all the paths, rather than one lookup per level.
    repository.findO(Filters.in("path", paths.map(p => BsonString(p.toString)): _*)).toListL.map { docs =>
      val items = docs.flatMap(toItem).map(i => i.path -> i).toMap
      // Results are put back in the order of paths, so paths without a document drop out and the
      // nearest item still comes first; if two documents share a path, toMap keeps the last.
      paths.flatMap(items.get)
    }
  }

  def optFile(item: Item): Option[File] = item match {
    case f: File => Some(f)
    case _       => None
  }

  def toItemO(doc: Document): Observable[Item] = Observable.fromIterable(toItem(doc))

  /** A document without a path or of another type gives None. */
  def toItem(doc: Document): Option[Item] =
    // Fails as a whole, giving None, when path or type is missing or type is neither "folder" nor
    // "file".
    for {
      path <- doc.get[BsonString]("path").map(s => Path(s.getValue))
      typ  <- doc.get[BsonString]("type").map(_.getValue)
      item <- typ match {
        case "folder" => Some(Folder(path, acl(doc), tags(doc)))
        case "file"   => Some(File(path, acl(doc), tags(doc), length(doc), lastModified(doc), chunkIds(doc)))
        case _        => None
      }
    } yield item

  private def strings(doc: Document, key: String): List[String] =
    // A missing field gives Nil; entries that are not strings are skipped.
    doc.get[BsonArray](key).toList.flatMap(_.getValues.asScala.collect { case s: BsonString => s.getValue })

  private def acl(doc: Document): ACL =
    // An entry that is not a document is skipped; a missing by reads as "", which matches no rule,
    // and a missing write reads as false.
    ACL(doc.get[BsonArray]("acl").toList.flatMap(_.getValues.asScala.collect { case d: BsonDocument =>
      Access(Option(d.get("by")).collect { case s: BsonString => s.getValue }.getOrElse(""),
             Option(d.get("write")).collect { case b: BsonBoolean => b.getValue }.getOrElse(false))
    }))

  private def tags(doc: Document): Tags =
    // Strings Tags.parseString rejects are dropped; the rest are merged into one Tags.
    strings(doc, "tags").flatMap(Tags.parseString(_).toOption).foldLeft(Tags.empty)(_ ++ _)

  private def length(doc: Document): Long =
    // Accepts a 64- or 32-bit integer; anything else, or no field, reads as 0.
    doc.get("length") match {
      case Some(l: BsonInt64) => l.getValue
      case Some(i: BsonInt32) => i.getValue.toLong
      case _                  => 0L
    }

  /**
   * The BSON date's epoch milliseconds, 0 when absent.
   */
  private def lastModified(doc: Document): Long = doc.get[BsonDateTime]("lastModified").map(_.getValue).getOrElse(0L)

  private def chunkIds(doc: Document): List[ChunkId] = strings(doc, "chunkIds").map(ChunkId(_))
}
