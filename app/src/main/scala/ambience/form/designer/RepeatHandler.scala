/*
 * Rebuilds a document key by key in sorted key order and recurses into subdocuments. Keys that Id
 * parses with nested parts go through put into arrays of documents; all other keys go through
 * BsonETL.put.
 */
package ambience.form.designer

import ambience.bson.BsonETL
import ambience.form.runtime.Id
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object RepeatHandler {

  def apply(doc: Document): Document = {
    doc.toList.sortBy(_._1).foldLeft(Document()) { (in, kv) =>
      val (key, value) = kv
      value match {
        case d: BsonDocument => in.updated(key, RepeatHandler(Document(d)))
        case _ =>
          val id = Id(key)
          if (id.nested.isEmpty) BsonETL.put(in, key, value) else put(in, id, value)
      }
    }
  }

  // Writes the value into the indexed array element, padding the array with empty documents as needed
  def put(in: Document, id: Id, value: BsonValue): Document = {
    id.nested match {
      case Nil => BsonETL.put(in, id.id, value)
      case head :: tail =>
        val vector   = in.get[BsonArray](head.id).map(_.getValues.asScala.toVector).getOrElse(Vector.empty)
        // A document already at the index is reused so earlier fields are kept; any other value
        // there gives way to a fresh document.
        val childDoc = Document(vector.lift(head.idx).collect { case d: BsonDocument => d }.getOrElse(BsonDocument()))
        val result   = put(childDoc, id.copy(nested = tail), value).toBsonDocument
        // Pads to the index: with 1 element and idx 2, two empty documents make length 3 and patch
        // replaces element 2; inside the array nothing is added.
        val extras   = Array.fill(head.idx - vector.length + 1)(BsonDocument())
        val newArray = vector.appendedAll(extras).patch(head.idx, List(result), 1)
        BsonETL.put(in, head.id, BsonArray.fromIterable(newArray))
    }
  }
}
