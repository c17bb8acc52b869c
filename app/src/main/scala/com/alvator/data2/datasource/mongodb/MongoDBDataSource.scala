/*
 * Reads records from a MongoDB collection reached through a named connection pool, using
 * collection, query, sort and projection strings kept in holders. The setters mark the source
 * dirty only when a value changes. pushTo substitutes context parameters into those strings,
 * parses the non-empty ones as BSON, runs the find and waits for the whole result. It then hands
 * each document, converted column by column against the stored schema, to a listener until the
 * listener declines one. inferSchema runs the same find limited to one document and builds a
 * schema from that document's fields sorted by name.
 */
package com.alvator.data2.datasource.mongodb

import java.util.Date

import scala.concurrent.Await

import org.bson._
import org.mongodb.scala._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.{Elixir, Holder, StringUtil}
import com.alvator.data.{BsonUtils, DataConfig}
import com.alvator.data2._
import com.alvator.data2.iterator.{IDataRecordIterable, IDataRecordIterator}
import com.alvator.data2.datasource.mongodb.MongoDBDataSource.Type
import com.alvator.mongodb.RichMongoDatabase

class MongoDBDataSource extends FileBasedDataSource with IDataRecordIterable {

  private val m_Name = new Holder[String]
  private val m_Description = new Holder[String]
  private val m_Pool = new Holder[String]
  private val m_Collection = new Holder[String]
  private val m_Query = new Holder[String]
  private val m_Sort = new Holder[String]
  private val m_Projection = new Holder[String]
  private val m_Schema = new Holder[DataSchema]

  /**
   * Hands back this object when asked for the record-iteration view; every other adapter lookup
   * goes to the superclass.
   */
  override def getAdapter[T](cls: Class[T]): T = if (cls == classOf[IDataRecordIterable]) cls.cast(this)
  else super.getAdapter(cls)

  override def getName: String = m_Name.value

  override def getDescription: String = m_Description.value

  def getPool: String = m_Pool.value

  def getCollection: String = m_Collection.value

  def getQuery: String = m_Query.value

  def getSort: String = m_Sort.value

  def getProjection: String = m_Projection.value

  def setName(name: String): Unit = update(m_Name, name)

  def setDescription(desc: String): Unit = update(m_Description, desc)

  def setSchema(schema: DataSchema): Unit = update(m_Schema, schema)

  def setPool(pool: String): Unit = update(m_Pool, pool)

  def setCollection(c: String): Unit = update(m_Collection, c)

  def setQuery(q: String): Unit = update(m_Query, q)

  def setSort(s: String): Unit = update(m_Sort, s)

  def setProjection(p: String): Unit = update(m_Projection, p)

  def getType: String = Type

  /**
   * Parameters are gathered only from the four query-related strings, so placeholders in the pool,
   * name or description are never reported.
   */
  override def getParameters: java.util.List[Parameter] = {
    val map = new ArgumentMap
    map.extractParameters(m_Collection.value)
    map.extractParameters(m_Query.value)
    map.extractParameters(m_Sort.value)
    map.extractParameters(m_Projection.value)
    map.getParameters()
  }

  def getSchema: DataSchema = m_Schema.value

  def iterator(parameters: Map[String, String]): IDataRecordIterator = new MongoDBDataRecordIterator(this, parameters)

  @throws[DataException]
  def pushTo(cxt: PushContext, dl: DataListener): Unit = {
    val collection = cxt.substitute(m_Collection.value)
    val query = cxt.substitute(m_Query.value)
    val sort = cxt.substitute(m_Sort.value)
    val projection = cxt.substitute(m_Projection.value)
    // An empty string becomes None and that stage is skipped, so an empty query finds every
    // document. Parsing runs before the try block, so a malformed string is raised by the parser
    // directly rather than wrapped in the DataException below.
    val queryDoc = if (StringUtil.isEmpty(query)) None else Some(Document(BsonDocument.parse(query)))
    val sortDoc = if (StringUtil.isEmpty(sort)) None else Some(Document(BsonDocument.parse(sort)))
    val projectionDoc =
      if (StringUtil.isEmpty(projection)) None else Some(Document(BsonDocument.parse(projection)))
    try {
      val api = Elixir.get[ambience.api.MongoDBConnectionPools]
      val pool: RichMongoDatabase = api.getDatabase(m_Pool.value) match {
        case Some(p) => p
        case None => throw new DataException("Can't get MongoDB pool connection: " + m_Pool.value)

      }
      val cltn: MongoCollection[Document] = pool.db.getCollection(collection)
      // The optional stages are chained in order, find then sort then projection, each applied
      // only when its document is present.
      val q = queryDoc.map(cltn.find(_)).getOrElse(cltn.find())
      val s = sortDoc.map(q.sort(_)).getOrElse(q)
      val f = projectionDoc.map(s.projection(_)).getOrElse(s)
      // The whole result is collected into memory before the listener is started, and the wait is
      // bounded by the configured timeout.
      val docs = Await.result(f.toFuture(), DataConfig.MongoTimeout)
      dl.startData(this)
      // exists stops at the first document for which processRecord returns false, so a listener
      // halts delivery by returning false. endData still runs in the finally block if building or
      // processing a record throws.
      try docs.exists(doc => !dl.processRecord(buildRecord(doc))) finally dl.endData(this)
    } catch {
      case ex: Exception =>
        throw new DataException("Can't read from MongoDB: " + ex, ex)
    }
  }

  /**
   * Fills one slot per schema column in schema order. Fields missing from the document give null,
   * and fields not in the schema are ignored.
   */
  def buildRecord(doc: Document): DataRecord = {
    val schema = m_Schema.value
    val len: Int = schema.getColumnCount
    val array = new Array[AnyRef](len)
    for (i <- 0 until len) {
      array(i) = buildValue(doc, schema.getColumn(i))
    }
    new DataRecord(schema, array)
  }

  private def buildValue(doc: Document, si: SchemaItem): Object = {
    doc.get(si.name) match {
      case Some(bv) => bsonToObject(bv, si.`type`)
      case None => null
    }
  }

  /**
   * The result depends on both the BSON type and the column type. For example, a BsonInt32 read
   * into a LONG column becomes a boxed Long. A BsonString read into a LONG column matches no typed
   * case and falls to BsonUtils.asString. A nested document read into a STRING column becomes JSON
   * through BsonUtils.asJson. Null and undefined give null whatever the column type.
   */
  private def bsonToObject(bv: BsonValue, dt: DataType): Object = bv match {
    case _: BsonNull => null
    case _: BsonUndefined => null
    case bv: BsonString if DataType.STRING == dt => bv.getValue
    case bv: BsonObjectId if DataType.STRING == dt => bv.getValue.toHexString
    case bv: BsonNumber if DataType.LONG == dt => Long.box(bv.longValue)
    case bv: BsonNumber if DataType.DOUBLE == dt => Double.box(bv.doubleValue)
    case bv: BsonNumber if DataType.DECIMAL == dt => bv.decimal128Value.bigDecimalValue
    case bv: BsonBoolean if DataType.BOOLEAN == dt => Boolean.box(bv.getValue)
    case bv: BsonDateTime if DataType.DATE == dt => new Date(bv.getValue)
    case bv: BsonDateTime if DataType.TIME == dt => new Date(bv.getValue)
    case bv: BsonDateTime if DataType.TIMESTAMP == dt => new Date(bv.getValue)
    case bv: BsonBinary if DataType.BYTE_ARRAY == dt => bv.getData
    case _ if DataType.STRING == dt => BsonUtils.asJson(bv)
    case _ => BsonUtils.asString(bv)
  }

  /**
   * Used only for inference. Int32 and Int64 both become LONG, while arrays, subdocuments and
   * object ids become STRING, which bsonToObject then renders as JSON or a hex string.
   */
  private def bsonToDataType(bv: BsonValue): DataType = bv match {
    case _: BsonString => DataType.STRING
    case _: BsonInt32 => DataType.LONG
    case _: BsonInt64 => DataType.LONG
    case _: BsonDouble => DataType.DOUBLE
    case _: BsonDecimal128 => DataType.DECIMAL
    case _: BsonBoolean => DataType.BOOLEAN
    case _: BsonArray => DataType.STRING
    case _: BsonDocument => DataType.STRING
    case _: BsonDateTime => DataType.TIMESTAMP
    case _: BsonBinary => DataType.BYTE_ARRAY
    case _: BsonNull => DataType.UNKNOWN
    case _: BsonObjectId => DataType.STRING
    case _ => DataType.UNKNOWN
  }

  @throws[DataException]
  def inferSchema(cxt: PushContext): DataSchema = {
    val query = cxt.substitute(m_Query.value)
    val sort = cxt.substitute(m_Sort.value)
    val projection = cxt.substitute(m_Projection.value)
    val queryDoc = if (StringUtil.isEmpty(query)) None else Some(Document(BsonDocument.parse(query)))
    val sortDoc = if (StringUtil.isEmpty(sort)) None else Some(Document(BsonDocument.parse(sort)))
    val projectionDoc =
      if (StringUtil.isEmpty(projection)) None else Some(Document(BsonDocument.parse(projection)))
    try {
      val api = Elixir.get[ambience.api.MongoDBConnectionPools]
      val pool: RichMongoDatabase = api.getDatabase(m_Pool.value) match {
        case Some(p) => p
        case None => throw new DataException("Can't get MongoDB pool connection: " + m_Pool.value)

      }
      val cltn: MongoCollection[Document] = pool.db.getCollection(cxt.substitute(m_Collection.value))
      val q = queryDoc.map(cltn.find(_)).getOrElse(cltn.find())
      val s = sortDoc.map(q.sort(_)).getOrElse(q)
      val f = projectionDoc.map(s.projection(_)).getOrElse(s)
      // the schema is inferred from the first matching document only
      val docs = Await.result(f.limit(1).toFuture(), DataConfig.MongoTimeout)
      // Only top-level fields of the first document are used. When nothing matches, the list is
      // Nil and the resulting schema has no columns.
      val items: List[SchemaItem] = docs.headOption.map { doc =>
        doc.map {pair => new SchemaItem(pair._1, bsonToDataType(pair._2))}.toList
      }.getOrElse(Nil)
      val sb: SchemaBuilder = new SchemaBuilder(true)
      // Sorting by name makes the column order independent of the field order in the sampled
      // document.
      for (item <- items.sortBy(_.name)) sb.add(item)
      sb.getSchema
    } catch {
      case ex: Exception =>
        throw new DataException("Can't read URL: " + ex, ex)
    }
  }

  /**
   * When the holder has never been set, only a non-null value counts as a change, so setting null
   * on a fresh source leaves it clean.
   */
  private def changed[T](o1: Holder[T], o2: T): Boolean = {
    if (!o1.isDefined) o2 != null
    else !o1.equals(o2)
  }

  /**
   * The dirty flag is raised only on an actual change, so repeating the same value does not mark
   * the source modified.
   */
  private def update[T](o1: Holder[T], o2: T): Unit = if (changed(o1, o2)) {
    o1.set(o2)
    setDirty(true)
  }
}

object MongoDBDataSource {

  /**
   * Returned by getType for every instance.
   */
  val Type = "MongoDB"
}
