/*
 * Stamps each document with an elxIdx counter that starts at 0 and rises by one per call, kept
 * separately in each instance.
 */
package ambience.adhocreport.report.stream

import com.alvator.bson.BsonETL
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonInt32

object ElxIdxUtil {
  val elxIdx: String = "elxIdx"
}

class ElxIdxUtil {

  def docInsertElxId(doc: Document): Document = {
    val idx = getCurrentIdx
    BsonETL.put(doc, ElxIdxUtil.elxIdx, BsonInt32(idx))
  }

  private var currentIdx = 0

  def getCurrentIdx: Int = {
    val idx = currentIdx
    currentIdx += 1
    idx
  }
}
