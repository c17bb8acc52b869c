/*
 * Describes index definitions on one field (ascending, descending or expire-at) and converts them
 * to and from BSON documents with "type", "field" and "options" keys. Reading pulls out the three
 * keys and hands them to buildCI, which chooses the case class by the type string and reads the
 * sparse and unique flags through option. Writing puts only the flags that are set into options.
 */
package com.alvator.codex

import com.alvator.arch.LoggingHelper2

import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.BsonDocument

sealed trait CodexIndex {
  def field: String
  def sparse: Option[Boolean]
  def unique: Option[Boolean]
}

object CodexIndex extends LoggingHelper2 {

  /**
   * Yields None if "type", "field" or "options" is missing, or if buildCI rejects the type. So
   * "options" must be present even for ExpireAt, which reads nothing from it.
   */
  def fromDocument(doc: Document): Option[CodexIndex] =
    for {
      ciType <- doc.get[BsonString]("type").map(_.getValue)
      field <- doc.get[BsonString]("field").map(_.getValue)
      options <- doc.get[BsonDocument]("options").map(Document(_))
      ci <- buildCI(ciType, field, options)
    } yield ci

  def toDocument(ci: CodexIndex): Document = {
    // Flags left as None are left out of options, so reading the result back gives None again.
    // ExpireAt always gets an empty options document.
    var options = Document()
    ci.sparse foreach { b =>
      options = options.updated("sparse" -> b)
    }
    ci.unique foreach { b =>
      options = options.updated("unique" -> b)
    }
    ci match {
      case Ascending(field, sparse, unique) =>
        Document("type" -> "Ascending", "field" -> field, "options" -> options)
      case Descending(field, sparse, unique) =>
        Document("type" -> "Descending",
                 "field" -> field,
                 "options" -> options)
      case ExpireAt(field) =>
        Document("type" -> "ExpireAt", "field" -> field, "options" -> options)
    }
  }

  /**
   * Type names must match exactly, for example "Ascending". Any other string is logged and gives
   * None rather than an exception.
   */
  def buildCI(ciType: String, field: String, options: Document): Option[CodexIndex] =
    ciType match {
      case "Ascending" =>
        Some(Ascending(field, option(options, "sparse"), option(options, "unique")))
      case "Descending" =>
        Some(Descending(field, option(options, "sparse"), option(options, "unique")))
      case "ExpireAt" => Some(ExpireAt(field))
      case _ => {
        log.error(s"Unknown ciType: ${ciType} field: ${field}")
        None
      }
    }

  /**
   * A flag missing from opts gives None, not false.
   */
  def option(opts: Document, name: String): Option[Boolean] =
    opts
      .get[BsonBoolean](name)
      .map(_.getValue)

  final case class Ascending(field: String,
                             sparse: Option[Boolean] = None,
                             unique: Option[Boolean] = None)
      extends CodexIndex

  final case class Descending(field: String,
                              sparse: Option[Boolean] = None,
                              unique: Option[Boolean] = None)
      extends CodexIndex

  final case class ExpireAt(field: String) extends CodexIndex {
    override def sparse: Option[Boolean] = None
    override def unique: Option[Boolean] = None
  }
}
