/*
 * Loads every MongoDB document matching the data source's query at construction, then hands them
 * out one at a time as records. The query, collection, sort and projection strings get parameter
 * substitution first, and an empty string skips its stage. An unknown pool yields no documents.
 * close does nothing because no cursor stays open.
 */
package com.alvator.data2.datasource.mongodb

import scala.concurrent.Await

import ambience.api.MongoDBConnectionPools
import com.alvator.arch.{ Elixir, StringUtil }
import com.alvator.data.DataConfig
import com.alvator.data2.{ DataRecord, DataSchema, DefaultPushContext }
import com.alvator.data2.iterator.IDataRecordIterator
import org.bson.BsonDocument
import org.mongodb.scala.ObservableFuture
import org.mongodb.scala.bson.collection.immutable.Document
import scala.jdk.CollectionConverters._

class MongoDBDataRecordIterator(ds: MongoDBDataSource, parameters: Map[String, String]) extends IDataRecordIterator {

  val cxt: DefaultPushContext = {
    val cxt = new DefaultPushContext
    cxt.setParameters(parameters.asJava)
    cxt
  }

  val query: String = cxt.substitute(ds.getQuery)

  val api: MongoDBConnectionPools = Elixir.get[MongoDBConnectionPools]

  val docs: Seq[Document] = {
    api.getDatabase(ds.getPool) match {
      case Some(pool) =>
        val cltn = pool.db.getCollection(cxt.substitute(ds.getCollection))
        val sort = cxt.substitute(ds.getSort)
        val projection = cxt.substitute(ds.getProjection)
        // An empty query calls find() with no filter, matching every document. Other text is
        // parsed as JSON into BSON, which throws on malformed input.
        val q = if (StringUtil.isEmpty(query)) {
          cltn.find()
        } else {
          cltn.find(Document(BsonDocument.parse(query)))
        }
        val s = if (StringUtil.isEmpty(sort)) q else q.sort(Document(BsonDocument.parse(sort)))
        val f = if (StringUtil.isEmpty(projection)) s else s.projection(Document(BsonDocument.parse(projection)))
        // Blocks until the whole result is collected in memory; Await throws if
        // DataConfig.MongoTimeout passes first.
        Await.result(f.toFuture(), DataConfig.MongoTimeout)
      case None => Seq()
    }
  }

  val iterator: Iterator[Document] = docs.iterator

  def getSchema: DataSchema = ds.getSchema

  def hasNext: Boolean = iterator.hasNext

  def next(): DataRecord = ds.buildRecord(iterator.next())

  def close(): Unit = {}
}
