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
        val f = if (StringUtil.isEmpty(query)) {
          cltn.find().toFuture()
        } else {
          cltn.find(Document(BsonDocument.parse(query))).toFuture()
        }
        Await.result(f, DataConfig.MongoTimeout)
      case None => Seq()
    }
  }

  val iterator: Iterator[Document] = docs.iterator

  def getSchema: DataSchema = ds.getSchema

  def hasNext: Boolean = iterator.hasNext

  def next(): DataRecord = ds.buildRecord(iterator.next())

  def close(): Unit = {}
}
