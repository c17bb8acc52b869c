/*
 * Rewrites a MongoDB document so that each binary value, at any depth inside nested documents and
 * arrays, becomes a small UTF-8 JSON binary giving the original byte length and the value's path.
 * The two replaceBinaries overloads call each other, and path segments come from field names and
 * array indexes joined with Path's / operator.
 */
package ambience.developer

import com.alvator.arch.Path
import org.bson.{BsonArray => JBsonArray, BsonBinary => JBsonBinary, BsonDocument => JBsonDocument, BsonValue => JBsonValue}
import org.mongodb.scala.bson.BsonElement
import org.mongodb.scala.bson.Document
import org.mongodb.scala.bson.{BsonArray, BsonBinary}

import scala.jdk.CollectionConverters._

object BinaryReplacer {
  /**
   * The walk starts at an empty root Path, so top-level fields get single-segment paths.
   */
  def apply(doc: Document): Document = Document(replaceBinaries(doc.toBsonDocument, Path(""): Path))

  def replaceBinaries(doc: JBsonDocument, path: Path): JBsonDocument = {
    val newEntries =
      doc.entrySet().asScala.toList map { (entry: java.util.Map.Entry[String, JBsonValue]) =>
        BsonElement(entry.getKey, replaceBinaries(doc, path / entry.getKey, entry.getValue))
      }
    new JBsonDocument(newEntries.asJava)
  }

  def replaceBinaries(doc: JBsonDocument, path: Path, value: JBsonValue): JBsonValue = value match {
    case b: JBsonBinary   => provideCoordinates(doc, path, b)
    case b: JBsonDocument => replaceBinaries(b, path)
    case b: JBsonArray    =>
      BsonArray.fromIterable {
        // Array elements use their zero-based index as the path segment, so the third element
        // under field files gets files / 2.
        b.getValues.asScala.zipWithIndex map {(bv: JBsonValue, idx: Int) =>
          replaceBinaries(doc, path / idx.toString, bv)
        }
      }
    // Strings, numbers and all other non-container values pass through unchanged.
    case _                => value
  }

  // Replaces the binary content with a JSON description of its length and location
  def provideCoordinates(doc: JBsonDocument, path: Path, b: JBsonBinary): BsonBinary = {
    val plainString = "{\"elxDeveloper\": {\"length\":" + b.getData.length + ", \"path\": \"" + path + "\"}}"
    BsonBinary(plainString.getBytes("UTF-8"))
  }

}
