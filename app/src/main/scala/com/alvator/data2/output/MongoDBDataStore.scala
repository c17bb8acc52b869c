/*
 * MongoDBDataStore.scala
 * Class to store data to MongoDB
 *
 */

package com.alvator.data2.output

import java.util.Date

import scala.concurrent.Await
import scala.concurrent.duration._

import com.alvator.arch.{ Elixir, Holder2, LoggingHelper2 }
import com.alvator.arch.job.JobLogging
import com.alvator.data2._
import com.alvator.data2.datasource.composite.DataStore
import com.alvator.mongodb.RichMongoCollection

import scala.jdk.CollectionConverters._
import java.{ util => ju }

import ambience.api.MongoDBConnectionPools
import monix.execution.Scheduler.Implicits.global
import org.bson.{ BsonDocument, BsonNull }
import org.mongodb.scala.bson.{ BsonBoolean, BsonDateTime, BsonDecimal128, BsonDouble, BsonInt32, BsonInt64, BsonString, BsonValue }
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Collects records pushed through startData, startGroup, processRecord, endGroup and endData,
 * turns each into a MongoDB document and inserts them in batches into a collection opened from a
 * named connection pool. startData resets the per-run state and resolves the collection name
 * through the push context, so setContext must come first. The first record's schema fixes the
 * field names used for every later record, and the current group path is stored in each document's
 * _elxGroup field. A batch is written once it reaches the batch size, and endData writes what is
 * left.
 */
class MongoDBDataStore extends ScalaDataStore with LoggingHelper2 {

  val DefaultBatchSize = 50
  val BatchTimeout = FiniteDuration(30, SECONDS)

  lazy val ConnectionPool =
    Elixir.get[MongoDBConnectionPools]

  private val groupLevel = scala.collection.mutable.ListBuffer[String]()
  private var elxGroup:Option[BsonString] = None
  private val batch = scala.collection.mutable.ListBuffer[Document]()
  private var _name:String = ""
  private var _datastore:DataStore = null
  private var cxt:PushContext = null

  private val m_Pool = new Holder2[String]
  private val m_Collection = new Holder2[String]
  private val m_BatchSize = new Holder2[Int]
  // Seeds the batch size with DefaultBatchSize, so the fallback of 100 used by getBatchSize,
  // processRecord and writeBatch applies only when no size is held.
  m_BatchSize.set(Some(DefaultBatchSize))

  private var optCollection:Option[RichMongoCollection] = None
  private var uuid:String = ""

  /**
   * Filled from the first record after startData; later records are read by position against these
   * names.
   */
  private var schemaNames:List[String] = Nil

  /* Configuration Methods */

  def setPool(p:String):Unit = m_Pool.set(Some(p))
  def getPool():String = m_Pool.getOrElse("")

  def setCollection(c:String):Unit = m_Collection.set(Some(c))
  def getCollection():String = m_Collection.getOrElse("")

  def setBatchSize(b:Int):Unit = m_BatchSize.set(Some(b))
  def getBatchSize():Int = m_BatchSize.getOrElse(100)

  /* IDataStore Methods */

  def startData(src:IDataSource):Unit = {

    uuid = ju.UUID.randomUUID.toString
    log.info(s"$uuid startData")
    JobLogging.info("MongoDB DataStore","startData")

    groupLevel.clear()
    batch.clear()
    schemaNames = Nil

    // The collection name may hold parameters that the push context fills in; cxt stays null until
    // setContext is called.
    val collection:String = cxt.substitute(m_Collection.getOrElse(""))
    val pool:String = m_Pool.getOrElse("")

    try {
      // An unknown pool leaves optCollection empty, so processRecord then returns false for every
      // record; exceptions are logged and not rethrown.
      optCollection = ConnectionPool.getDatabase(pool).map(_.getRichCollection(collection))
      if (optCollection.isEmpty) {
        val msg = s"Unable to open pool=$pool and collection=$collection"
        JobLogging.error("MongoDB DataStore", msg)
        log.error(s"$uuid $msg")
      }
    }
    catch
      {
        case ex:Exception =>
          val msg = s"Exception connecting with pool=$pool and collection=$collection"
          JobLogging.error("MongoDB DataStore", msg, ex)
          log.error(s"$uuid $msg", ex)
      }
  }

  def startGroup(group:DataGroup):Unit = {
    groupLevel += group.getName
    // Nested groups are joined with "/", so group "a" holding group "b" tags its records "a/b".
    elxGroup = Some(BsonString(groupLevel.mkString("/")))
  }

  def processRecord(record:DataRecord):Boolean = {
    if (optCollection.isEmpty) return false
    if (schemaNames.isEmpty) schemaNames = record.getSchema.getColumns.asScala.map(_.name).toList
    batch += toDocument(record)
    // With a batch size of 50, the 50th buffered record triggers the insert.
    if (batch.size >= m_BatchSize.getOrElse(100)) {
      writeBatch()
    }
    true
  }

  def endGroup(group:DataGroup):Unit = {
    groupLevel.remove(groupLevel.size - 1)
    // Once the outermost group closes, later records carry no _elxGroup field.
    if (groupLevel.isEmpty) elxGroup = None
    else elxGroup = Some(BsonString(groupLevel.mkString("/")))
  }

  def endData(src:IDataSource):Unit = {
    if (batch.nonEmpty) writeBatch()
    log.info(s"$uuid endData")
    JobLogging.info("MongoDB DataStore","endData")
  }

  def getAdapter[T](cls:Class[T]):T = {
    // IDataSource is the only adapter offered; any other class gets null.
    if (cls == classOf[IDataSource]) cls.cast(new DSWrapper(this))
    else null.asInstanceOf[T]
  }

  def getName():String = _name

  def setName(name:String):Unit = _name = name

  def setContext(cxt:PushContext):Unit = this.cxt = cxt

  def getParameters():ju.List[Parameter] = {
    val map = new ArgumentMap()
    // Parameters come only from the collection name, the same string that startData substitutes.
    map.extractParameters(m_Collection.getOrElse(""))
    map.getParameters()
  }

  def getDataStore():DataStore = _datastore

  def setDataStore(store:DataStore):Unit = _datastore = store

  def toDocument(rec:DataRecord):Document = {
    val doc = new BsonDocument()
    elxGroup.foreach(g => doc.append("_elxGroup",g))
    for((s,i) <- schemaNames.zipWithIndex) {
      doc.append(s,toBson(rec.getData(i)))
    }
    org.mongodb.scala.bson.collection.immutable.Document(doc)
  }

  def toBson(obj:AnyRef):BsonValue = {
    // Null becomes BsonNull and a Float widens to a double; any type not listed, such as a Short,
    // is stored as its toString text.
    Option(obj) match {
      case Some(s:String) => BsonString(s)
      case Some(b:Boolean) => BsonBoolean(b)
      case Some(n:Long) => BsonInt64(n)
      case Some(n:Int) => BsonInt32(n)
      case Some(n:Double) => BsonDouble(n)
      case Some(n:Float) => BsonDouble(n.toDouble)
      case Some(n:java.math.BigDecimal) => BsonDecimal128(n)
      case Some(n:Date) => BsonDateTime(n)
      case None => BsonNull.VALUE
      case _ => BsonString(obj.toString)
    }
  }

  def writeBatch():Unit = {
    // The log line is skipped when the batch size is 1 or less.
    if (m_BatchSize.getOrElse(100) > 1) {
      log.info(s"$uuid Writing batch size ${batch.size}")
      JobLogging.info("MongoDB DataStore", s"Writing batch size ${batch.size}")
    }

    // Blocks until the insert finishes or BatchTimeout passes; a timeout throws before
    // batch.clear, so the buffered documents are kept.
    optCollection.foreach(coll => Await.result(coll.insertManyT(batch.toSeq).runToFuture, BatchTimeout))
    batch.clear()
  }
}
