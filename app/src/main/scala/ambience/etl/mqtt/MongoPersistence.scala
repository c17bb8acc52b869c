/*
 * Stores a Paho MQTT client's persistence records in MongoDB, so the client can use this object as
 * its persistence store. Each open call selects a collection named from the client id and server
 * URI, inside a database named from the configured database name plus "-mqtt". Each record's _id
 * is the persistence key, and the record holds the header and payload bytes. Every database call
 * becomes a future that waitFor blocks on, so each method returns only after MongoDB answers or
 * ten seconds pass. Until open runs, put, remove and clear do nothing, keys is empty, containsKey
 * is false and get throws.
 */
package ambience.etl.mqtt

import java.{util => ju}

import ambience.etl.mqtt.MongoPersistence.{ItToEnum, MongoPersistable}
import ambience.module.ProjectConfig
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.mongodb.client.model.ReplaceOptions
import monix.execution.Scheduler.Implicits.global
import org.eclipse.paho.client.mqttv3.{MqttClientPersistence, MqttPersistable, MqttPersistenceException}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBinary, BsonDateTime, BsonString}
import org.mongodb.scala.model.Filters

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class MongoPersistence(projectConfig: ProjectConfig, mongoDB: MongoDB) extends MqttClientPersistence with LoggingHelper2 {

  val databaseName: String = projectConfig.MongoDatabase + "-mqtt"
  val database = mongoDB.mongoClient.getDatabase(databaseName)
  private var optCollection: Option[RichMongoCollection] = None

  log.info("Using database " + databaseName)
  // Logs each construction with a timestamp in the Invocations collection; this blocks the
  // constructor and throws if MongoDB fails or takes more than ten seconds.
  waitFor(invocations.insertOneT(Document("when" -> BsonDateTime(System.currentTimeMillis()))).runToFuture)

  /**
   * Lazy because the constructor uses it above this declaration; a strict val would still be null
   * when that line runs.
   */
  lazy val invocations = new RichMongoCollection(database.getCollection("Invocations"))

  def open(clientId: String, serverURI : String): Unit = {
    log.info(s"Open $clientId $serverURI")
    // '$' is not allowed in MongoDB collection names
    val safeName = s"elx-$clientId@$serverURI".replace("$", "<dollar>")
    log.info("Using collection " + safeName)
    // Replaces any collection from an earlier open; all later calls act on this one.
    optCollection = Some(new RichMongoCollection(database.getCollection(safeName)))
  }

  def close(): Unit = {}

  def put(key: String, persistable: MqttPersistable): Unit = {
    log.info(s"put($key) header=${persistable.getHeaderLength} bytes payload=${persistable.getPayloadLength} bytes")
    val fullHeader = persistable.getHeaderBytes
    val fullPayload = persistable.getPayloadBytes
    // Copies only the slice the persistable marks out: offset 2 and length 3 in a 10-byte array
    // give a new 3-byte array holding bytes 2 to 4. When the slice covers the whole array, the
    // array is stored unchanged.
    val header = if (persistable.getHeaderOffset == 0 && persistable.getHeaderLength == fullHeader.length)
      fullHeader
    else {
      val bytes = new Array[Byte](persistable.getHeaderLength)
      System.arraycopy(fullHeader, persistable.getHeaderOffset, bytes, 0, bytes.length)
      bytes
    }
    val payload = if (persistable.getPayloadOffset == 0 && persistable.getPayloadLength == fullPayload.length)
      fullPayload
    else {
      val bytes = new Array[Byte](persistable.getPayloadLength)
      System.arraycopy(fullPayload, persistable.getPayloadOffset, bytes, 0, bytes.length)
      bytes
    }
    optCollection.foreach { cltn =>
      // Upsert lets put both add a new key and overwrite an existing record with the same _id.
      val options = new ReplaceOptions
      options.upsert(true)
      val id = BsonString(key)
      val doc = Document("_id" -> id, "header" -> BsonBinary(header), "payload" -> BsonBinary(payload))
      val data = waitFor(cltn.replaceOneT(Filters.eq("_id", id), doc, options).runToFuture)
      log.info(s"put result: matched=${data.getMatchedCount} modified=${data.getModifiedCount} upsertedId=${data.getUpsertedId}")
    }
  }

  def get(key: String): MqttPersistable = {
    log.info(s"get($key)")
    optCollection match {
      case Some(cltn) => waitFor(cltn.findO(Filters.eq("_id", BsonString(key))).firstOptionL.runToFuture).flatMap { doc =>
        for {
          header <- doc.get[BsonBinary]("header").map(_.getData)
          payload <- doc.get[BsonBinary]("payload").map(_.getData)
        } yield MongoPersistable(header, payload)
      }.getOrElse(throw new MqttPersistenceException())
      case None => throw new MqttPersistenceException()
    }
  }

  def remove(key: String): Unit = {
    log.info(s"remove($key)")
    optCollection.foreach { cltn =>
      waitFor(cltn.deleteOneT(Filters.eq("_id", BsonString(key))).runToFuture)
    }
  }

  def keys(): ju.Enumeration[_] = {
    val list = optCollection match {
      // Loads every stored document just to read its _id.
      case Some(cltn) => waitFor(cltn.findO().toListL.runToFuture)
      case None => Nil
    }
    val keys = list.flatMap(_.get[BsonString]("_id")).map(_.getValue)
    log.info("keys=" + keys.mkString(","))
    new ItToEnum(keys.iterator)
  }

  def clear(): Unit = {
    log.info("clear")
    // Drops the whole collection instead of deleting its documents one by one.
    optCollection.foreach(cltn => waitFor(cltn.dropT().runToFuture))
  }

  def containsKey(key: String): Boolean = {
    optCollection match {
      case Some(cltn) => waitFor(cltn.findO(Filters.eq("_id", BsonString(key))).firstOptionL.map(_.nonEmpty).runToFuture)
      case None => false
    }
  }

  /**
   * Logs any failure and then rethrows it; Await.result raises a timeout exception when no answer
   * arrives within ten seconds.
   */
  def waitFor[T](f: Future[T]): T = {
    val ff = f.recoverWith {
      case ex: Throwable =>
        log.error(s"Error: $ex", ex)
        throw ex
    }
    Await.result(ff, 10.seconds)
  }

}

object MongoPersistence {
  /**
   * Rebuilt from stored bytes, so both offsets are zero and both lengths cover the whole arrays.
   */
  final case class MongoPersistable(header: Array[Byte], payload: Array[Byte]) extends MqttPersistable {
    def getHeaderBytes: Array[Byte] = header
    def getHeaderLength: Int = header.length
    def getHeaderOffset: Int = 0
    def getPayloadBytes: Array[Byte] = payload
    def getPayloadLength: Int = payload.length
    def getPayloadOffset: Int = 0
  }

  /**
   * Adapts a Scala iterator to the Java Enumeration that keys must return.
   */
  class ItToEnum[T](it: Iterator[T]) extends ju.Enumeration[T] {
    def hasMoreElements: Boolean = it.hasNext
    def nextElement: T = it.next
  }

}
