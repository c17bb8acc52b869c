/*
 * Serialises a Part into a BSON document for storage, writing each field under a fixed key.
 * Attachments, hyperlinks and history entries go through the three helper builders and are
 * embedded as arrays of sub-documents. Labels, blockers and watchers are stored as arrays of their
 * names or ids, priority as a numeric level and status as its string id.
 */
package ambience.task

import org.mongodb.scala.bson.{BsonArray, BsonDocument}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonNull

object DocumentBuilder {
  def apply(part: Part): Document = {
    val bdoc = new BsonDocument()
    
    bdoc.append("_id", BsonString(part._id))
    bdoc.append("containerId", BsonString(part.containerId))
    bdoc.append("parentId", BsonString(part.parentId))
    bdoc.append("dependsOnId", BsonString(part.dependsOnId))
    bdoc.append("name", BsonString(part.name))
    // Labels are stored by name in sorted order, so the same label set always gives the same array
    // whatever the collection's iteration order.
    bdoc.append("labels", BsonArray.fromIterable(part.labels.toList.map(_.name).sorted.map(BsonString(_))))
    bdoc.append("description", BsonString(part.description))
    bdoc.append("priority", BsonInt32(Priority.level(part.priority)))
    bdoc.append("attachments", BsonArray.fromIterable(part.attachments.map(buildAttachment)))
    bdoc.append("hyperlinks", BsonArray.fromIterable(part.hyperlinks.map(buildHyperlink)))
    bdoc.append("history", BsonArray.fromIterable(part.history.map(buildHistory)))
    bdoc.append("assignedTo", BsonString(part.assignedTo))
    bdoc.append("estimatedTimeUnits", BsonInt32(part.estimatedTimeUnits))
    bdoc.append("actualTimeUnits", BsonInt32(part.actualTimeUnits))
    bdoc.append("dueDate", BsonString(part.dueDate))
    bdoc.append("blockers", BsonArray.fromIterable(part.blockers.map(b => BsonString(b.id))))
    bdoc.append("status", BsonString(part.status.id))
    bdoc.append("watchers", BsonArray.fromIterable(part.watchers.map(w => BsonString(w.name))))
    
    Document(bdoc)
  }

  /**
   * Each helper returns a bare BsonDocument rather than a Document so it can be placed directly
   * inside a BsonArray.
   */
  def buildAttachment(a: Attachment): BsonDocument = {
    val att = new BsonDocument()
    att.append("filename", BsonString(a.filename))
    att.append("length", BsonInt64(a.length))
    att.append("store", BsonString(a.store))
    att.append("contentId", BsonString(a.contentId))
    att
  }
  
  def buildHyperlink(h: Hyperlink): BsonDocument = {
    val hyp = new BsonDocument()
    hyp.append("name", BsonString(h.name))
    hyp.append("url", BsonString(h.url))
    hyp
  }
  
  def buildHistory(h: History): BsonDocument = {
    val hist = new BsonDocument()
    hist.append("who", BsonString(h.who))
    hist.append("when", BsonInt64(h.when))
    hist.append("what", BsonString(h.what))
    // An absent target is written as an explicit BSON null, so every history entry still carries
    // the "to" key.
    hist.append("to", h.to.map(to => BsonString(to)).getOrElse(BsonNull()))
    hist
  }
}
