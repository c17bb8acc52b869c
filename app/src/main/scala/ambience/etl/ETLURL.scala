/*
 * Turns a source string into something readable: a "field:" prefix reads a named field of an
 * ETLRecord, anything else goes through java.net.URL, and optFile yields a local File only for
 * file URLs.
 */
package ambience
package etl

import ambience.bson.BsonETL
import java.io._
import java.net._
import org.bson._

sealed trait ETLURL {
  def openStream (): InputStream
  def protocol: String
  def optFile: Option[File]
}

object ETLURL {
  def apply (record: ETLRecord, url: String): ETLURL = {
    // For "field:payload" the field is "payload"; any other string must parse as a URL, or the URL
    // constructor throws MalformedURLException.
    if (url.startsWith("field:")) new FieldURL(record, url.stripPrefix("field:"))
    else new JavaURL(new URL(url))
  }

  class JavaURL (url: URL) extends ETLURL {
    def openStream (): InputStream = url.openStream()
    def protocol: String = url.getProtocol
    def optFile: Option[File] = if (protocol == "file") Some(new File(url.getPath)) else None
  }

  class FieldURL (record: ETLRecord, field: String) extends ETLURL {
    def openStream (): InputStream =
      // The field is looked up only when openStream is called, so a wrong type or an absent field
      // fails then with IOException, not at construction.
      BsonETL.get(record, field) match {
        case Some(value) =>
          value match {
            case b: BsonBinary => new ByteArrayInputStream(b.getData)
            case s: BsonString => new ByteArrayInputStream(s.getValue.getBytes("UTF-8"))
            case x => throw new IOException(s"$field $x is not bytes or a string")
          }
        case None => throw new IOException(s"Missing field $field")
  }
    def protocol: String = "field"
    def optFile: Option[File] = None
  }
}
