/*
 * Copies a document, replacing every binary value with a string that gives its byte count and
 * descending through nested documents and arrays; all other values are kept as they are.
 */
package com.alvator.bson

import scala.jdk.CollectionConverters._
import org.bson._
import org.mongodb.scala.bson.{BsonDocument, BsonElement, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.Document

object StripBsonBinary {

  /**
   * The Scala Document is converted, stripped, then wrapped again.
   */
  def apply(doc: Document): Document = Document(apply(doc.toBsonDocument))

  def apply(doc: BsonDocument): BsonDocument =
    new BsonDocument(doc.entrySet().asScala.toList.map{ entry =>
      BsonElement(entry.getKey, replaceBinaries(doc, entry.getValue))
    }.asJava)

  // Binary values become a "<bytes:N>" placeholder; documents and arrays are processed recursively.
  def replaceBinaries(doc: BsonDocument, value: BsonValue): BsonValue = value match {
    // A 16-byte binary becomes the string "<bytes:16>".
    case b: BsonBinary => BsonString("<bytes:" + b.getData.size + ">")
    case b: BsonDocument => apply(b)
    case b: BsonArray => org.mongodb.scala.bson.BsonArray.fromIterable(b.getValues.asScala.map(replaceBinaries(doc, _)))
    case _ => value
  }

}
