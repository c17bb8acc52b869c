/*
 * Logs each web access as a MongoDB document in the LogAccess collection. append builds the
 * document with toMongoDocument, which writes timestamp, run id and process fields, then calls
 * addRemote, addRequest and addResponse to nest one subdocument each. The insert then starts in
 * the background and append returns without waiting for it. Fields with an absent source value are
 * left out rather than stored as null.
 */
package com.alvator.mongodb

import com.alvator.api.WebAPI
import com.alvator.arch.{LoggingHelper2, richWrapper}
import com.alvator.arch.info.{JavaPID, RunInfo}

import monix.execution.Scheduler.Implicits.global
import org.bson.{BsonDocument, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.ExecutionContext

class MongoDBAccessAppender(mongoDB: MongoDB, runInfo: RunInfo) extends WebAPI.WebAccessAppender with LoggingHelper2 {

  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  /**
   * Lazy, so the collection is looked up on the first append rather than when the appender is
   * constructed.
   */
  private lazy val eventsCollection = new RichMongoCollection(mongoDB.logs.getCollection("LogAccess"))

  /**
   * The process id, the optional pidMachine value and the run id are built once and reused in
   * every document this appender writes.
   */
  private val pid        = new BsonString(JavaPID.value)
  private val pidMachine = BsonUtils.pidMachine(pid)
  private val runValue   = new BsonInt32(runInfo.runId)

  def append(access: WebAPI.WebAccess): Unit = {
    // The insert result is discarded and the task runs on the imported global Monix scheduler, so
    // append never blocks and callers see no insert outcome or error.
    eventsCollection.insertOneT(toMongoDocument(access)).void.runAsyncAndForget
  }

  protected def toMongoDocument(access: WebAPI.WebAccess): Document = {
    val doc = new BsonDocument()

    DBUtils.appendTimestamp(doc, access.received)
    doc.append("run", runValue)
    doc.append("pid", pid)

    pidMachine.foreach(s => doc.append("pidMachine", s))

    access.getServerName.foreach(sn => doc.append("server", new BsonString(sn)))

    addRemote(doc, access)
    addRequest(doc, access)
    addResponse(doc, access)

    Document(doc)
  }

  private def addRemote(doc: BsonDocument, access: WebAPI.WebAccess): Unit = {
    val remote = new BsonDocument()

    access.getRemoteAddr.foreach(ra => remote.append("addr", new BsonString(ra)))

    // The remote subdocument is stored even when no address is known, which leaves remote as an
    // empty object.
    doc.put("remote", remote)
  }

  private def addRequest(doc: BsonDocument, access: WebAPI.WebAccess): Unit = {
    val request = new BsonDocument()

    access.getRequestURI.foreach(uri => request.append("uri", new BsonString(uri)))

    // protocol, method, path and contentLength are always written; the other request fields appear
    // only when present.
    request.append("protocol", new BsonString(access.getProtocol))
    request.append("method", new BsonString(access.getMethod))
    request.append("path", new BsonString(access.getPath))
    request.append("contentLength", new BsonInt64(access.getRequestContentLength))

    access.getSessionID.foreach(s => request.append("sessionId", new BsonString(s)))
    access.getRequestHeader("User-Agent").foreach(ua => request.append("userAgent", new BsonString(ua)))
    access.getRequestHeader("Referer").foreach(r => request.append("referer", new BsonString(r)))
    access.getRequestHeader("Content-Type").foreach(ct => request.append("contentType", new BsonString(ct)))
    // A parseable Content-Length header replaces the length set above
    access.getRequestHeader("Content-Length").flatMap(_.toOptLong).foreach(len =>
      request.append("contentLength", new BsonInt64(len)))

    doc.put("request", request)
  }

  private def addResponse(doc: BsonDocument, access: WebAPI.WebAccess): Unit = {
    val response = new BsonDocument()
    response.append("contentLength", new BsonInt64(access.getResponseContentLength))
    response.append("statusCode", new BsonInt32(access.getStatusCode))
    response.append("elapsedTime", new BsonInt64(access.elapsedTime))

    access.getResponseHeader("Content-Type").foreach(ct => response.append("contentType", new BsonString(ct)))

    doc.put("response", response)
  }
}
