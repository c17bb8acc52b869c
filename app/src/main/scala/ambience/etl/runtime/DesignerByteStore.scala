/*
 * Rewrites a BSON record so that every binary value, at any depth of nested documents and arrays,
 * is uploaded to the web store and replaced by a small binary holding JSON with the byte length
 * and URL. The replaceBinaries overloads recurse over fields and array items and send each binary
 * to addWebStore. addWebStore picks a file name under a fresh UUID folder and builds the URL from
 * the project's web address. Fields and items are processed one at a time, in order, so uploads
 * run sequentially.
 */
package ambience
package etl.runtime

import scala.jdk.CollectionConverters.*

import java.util.UUID.randomUUID

import com.alvator.arch.DataBytes
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.MimeInfo.extension
import com.alvator.arch.MimeType
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonArray
import org.bson.BsonBinary
import org.bson.BsonDocument
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonElement

import api.*
import etl.*
import module.*

object DesignerByteStore extends LoggingHelper2:
  lazy val projectConfig = Elixir.get[ProjectConfig]
  lazy val webAPI = Elixir.get[WebStore]

  def replaceBinaries(doc: ETLRecord): Task[ETLRecord] =
    replaceBinaries(doc.toBsonDocument)
      .map(ETLRecord.apply)

  def replaceBinaries(doc: BsonDocument): Task[BsonDocument] =
    Observable
      .fromIterable(doc.entrySet().asScala)
      .mapEval: entry =>
        val name = entry.getKey
        // Rebuilding each element under its original key keeps the field order, since mapEval
        // handles entries one after another.
        replaceBinaries(doc, name, entry.getValue).map(BsonElement(name, _))
      .toListL
      .map(elems => BsonDocument(elems.asJava))

  def replaceBinaries(doc: BsonDocument, name: String, value: BsonValue): Task[BsonValue] =
    value match
      case v: BsonBinary =>
        addWebStore(doc, name, v)
      case v: BsonDocument =>
        replaceBinaries(v)
      case v: BsonArray =>
        // Array items are named by their index and keep the enclosing document as context, so the
        // filename and mimeType lookup for "bytes" never applies to them.
        Task.sequence(
          v.getValues.asScala.zipWithIndex.map: (bv, idx) =>
            replaceBinaries(doc, idx.toString(), bv)
        )
          .map(org.mongodb.scala.bson.BsonArray.fromIterable)
      case _ => Task.now(value)

  // Stores the binary in the web store and replaces it with a JSON reference to its URL
  def addWebStore(doc: BsonDocument, name: String, value: BsonBinary): Task[BsonBinary] =
    import DataBytes.streamIt

    val namePart =
      // Only a field called "bytes" beside a string "filename" borrows that name; a non-string
      // filename falls back to "bytes".
      if name == "bytes" && doc.containsKey("filename") then
        getString(doc.get("filename")) getOrElse name
      else name
    val extPart =
      // For example, a namePart of "scan.png" gets no suffix, while "bytes" with no mimeType
      // becomes "bytes.dat".
      if hasExtension(namePart) then ""
      else if name == "bytes" && doc.containsKey("mimeType") then
        getString(doc.get("mimeType")).map(getExtension) getOrElse ".dat"
      else ".dat"
    // The random UUID folder gives each upload a distinct path even when names repeat.
    val filename = randomUUID().toString() + "/" + namePart + extPart
    val bytes = DataBytes(value.getData)
    val url = buildUrl(filename)
    log.info(s"Adding $url [${value.getData.length}]")
    webAPI
      .add(filename, bytes)
      .map: _ =>
        val plainString = s"""{"elxWebStore": {"length":${value.getData.length}, "url": "${jsonEscape(url)}"}}"""
        org.mongodb.scala.bson.BsonBinary(plainString.getBytes("UTF-8"))

  def hasExtension(filename: String): Boolean =
    filename
      .split('/')
      .lastOption
      .exists(_.indexOf(".") > 0)

  def getExtension(mimeType: String): String =
    "." + lookupExtension(mimeType)

  def buildUrl(filename: String): String =
    List(projectConfig.WebURL, "web-store", filename).mkString("/")

  def getString(v: BsonValue): Option[String] =
    if v.isString then Some(v.asString.getValue)
    else None

  def lookupExtension(mimeType: String): String =
    val ext = extension(MimeType(mimeType))
    // Unrecognised MIME types map to "dat", matching the default suffix.
    if ext == "unknown" then "dat"
    else ext

  private def jsonEscape(s: String): String =
    s.replace("\\", "\\\\").replace("\"", "\\\"")
