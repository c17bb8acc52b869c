/*
 * Converts BSON data between driver Documents, BsonDocument, encoded bytes and JSON text, and
 * renders single BsonValues as display or JSON strings. The encoding methods share codec and
 * context objects built once here, but each call makes its own output buffer and writer. Path
 * lookups split a dotted string and descend through nested documents, turning any failure into
 * None. The gzip helpers compress and restore byte arrays such as the encoded documents.
 */
package com.alvator.data

import java.io._
import java.util.Date
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import io.circe.Json
import org.apache.commons.io.IOUtils
import org.bson._
import org.bson.codecs._
import org.bson.conversions.Bson
import org.bson.io.BasicOutputBuffer
import org.joda.time.format.ISODateTimeFormat
import org.mongodb.scala.MongoClient
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.collection.mutable

import scala.jdk.CollectionConverters._

object BsonUtils {
  private val documentCodec = new BsonDocumentCodec
  /**
   * The collectible-document context is used for whole documents; the single-value encoder in
   * toByteArrayValue uses the context declared below it instead.
   */
  private val context = EncoderContext.builder.isEncodingCollectibleDocument(true).build

  private val valueCodec = new BsonValueCodec
  private val valueContext = EncoderContext.builder.isEncodingCollectibleDocument(false).build

  private val formatter = ISODateTimeFormat.basicDateTime()

  // Minimal BSON document: 5-byte length header followed by the terminating zero
  val EmptyDocument = new RawBsonDocument(Array[Byte](5, 0, 0, 0, 0))

  def get(doc: Document, attr: String): Option[BsonValue] = {
    get(doc.toBsonDocument, attr)
  }

  /**
   * Resolves a dotted path by descending with asDocument at each step, e.g. {a:{b:[1,2,3]}} with
   * "a.b" gives the array and "a.b.length" gives Some(3). "length" counts elements only when it is
   * the last segment and the current value is an array; on a document it is read as a field name.
   */
  def get(bv: BsonValue, attr: String): Option[BsonValue] = {

    // Walks a dotted path; "length" on an array yields its size
    def doGet(bson: BsonValue, attr: List[String]): Option[BsonValue] = {
      if (bson.isArray && attr == List("length")) {
        Some(new BsonInt32(bson.asArray().size))
      } else {
        attr match {
          case Nil =>
            // A missing key at the last step makes get return null, which Option turns into None.
            Option(bson)
          case head :: tail =>
            doGet(bson.asDocument().get(head), tail)
        }
      }
    }

    // A missing key mid-path (asDocument on null) or a non-document step throws, and the catch
    // below reports that as None.
    try {
      doGet(bv, attr.split("\\.").toList)
    } catch {
      case _: Exception => None
    }
  }

  def toByteArray(doc: Document): Array[Byte] = {
    toByteArray(doc.toBsonDocument)
  }

  def toByteArray(doc: mutable.Document): Array[Byte] = {
    toByteArray(doc.toBsonDocument)
  }

  def toByteArray(doc: BsonDocument): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer
    val writer: BsonWriter = new BsonBinaryWriter(outputBuffer)
    documentCodec.encode(writer, doc, context)
    outputBuffer.toByteArray
  }

  def toByteArrayValue(bv: BsonValue): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer
    val writer: BsonWriter = new BsonBinaryWriter(outputBuffer)
    valueCodec.encode(writer, bv, valueContext)
    outputBuffer.toByteArray
  }

  /**
   * Documents are written back to back into one buffer with no separator, so the result is a
   * concatenation of encoded documents.
   */
  def toByteArrayMutable(docs: Seq[BsonDocument]): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer
    val writer: BsonWriter = new BsonBinaryWriter(outputBuffer)
    docs foreach (doc => {
      documentCodec.encode(writer, doc, context)
    })
    outputBuffer.toByteArray
  }

  def toByteArray(docs: Seq[Document]): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer
    val writer: BsonWriter = new BsonBinaryWriter(outputBuffer)
    docs foreach (doc => {
      documentCodec.encode(writer, doc.toBsonDocument, context)
    })
    outputBuffer.toByteArray
  }

  /**
   * Expects the bytes of one complete encoded document, as produced by toByteArray for a single
   * document.
   */
  def fromByteArray(bytes: Array[Byte]): Document = {
    Document(new RawBsonDocument(bytes))
  }

  def toDocument(bson: Bson): BsonDocument = {
    // Renders filters and updates built from driver helpers into a plain BsonDocument using the
    // driver's default codec registry.
    bson.toBsonDocument(classOf[Document], MongoClient.DEFAULT_CODEC_REGISTRY)
  }

  def toJson(bson: Bson): String = {
    toDocument(bson).toJson
  }

  def toJson(doc: BsonDocument): String = {
    doc.toJson
  }

  def toJson(doc: Document): String = {
    doc.toJson()
  }

  def toJson(doc: mutable.Document): String = {
    doc.toJson()
  }

  def fromJson(json: String): Document = {
    Document(BsonDocument.parse(json))
  }

  def gzip(bytes: Array[Byte]): Array[Byte] = {
    val baos = new ByteArrayOutputStream()
    val os = new GZIPOutputStream(baos)
    os.write(bytes)
    // Closing before reading the buffer flushes the compressor and writes the gzip trailer;
    // reading earlier would give truncated output.
    os.close()
    baos.toByteArray
  }

  def ungzip(bytes: Array[Byte]): Array[Byte] = {
    val is = new GZIPInputStream(new ByteArrayInputStream(bytes))
    // The finally closes the stream even when corrupt input makes the read throw.
    try IOUtils.toByteArray(is)
    finally is.close()
  }

  /**
   * Returns the text after the first "@", e.g. "1234@host" gives Some("host"); without "@" the
   * result is None.
   */
  def pidMachine(pid: BsonString): Option[BsonString] = {
    val s = pid.getValue
    val idx = s.indexOf("@")
    if (idx >= 0) Some(new BsonString(s.substring(idx + 1)))
    else None
  }

  /**
   * Base entries are copied first and add's entries second, so add wins on duplicate keys: base
   * {a:1,b:2} with add {b:3} gives {a:1,b:3}. Neither input is modified.
   */
  def enrich(add: BsonDocument)(base: BsonDocument): BsonDocument = {
    val doc = new BsonDocument
    base.entrySet().asScala.foreach(entry => {
      doc.put(entry.getKey, entry.getValue)
    })
    add.entrySet().asScala.foreach(entry => {
      doc.put(entry.getKey, entry.getValue)
    })
    doc
  }

  /**
   * Display text only: doubles keep two decimals (3.14159 gives "3.14"), and documents, arrays and
   * binaries are summarised by their size.
   */
  def asString(bv: BsonValue): String = bv match {
    case v: BsonString =>
      v.getValue
    case v: BsonDocument =>
      "Object{" + v.values().size() + " fields}"
    case v: BsonDouble =>
      "%.2f" format v.getValue
    case v: BsonInt32 =>
      String.valueOf(v.getValue)
    case v: BsonInt64 =>
      String.valueOf(v.getValue)
    case v: BsonDateTime =>
      timestampAsString(v.getValue)
    case v: BsonBoolean =>
      String.valueOf(v.getValue)
    case v: BsonDecimal128 =>
      "" + v.getValue.bigDecimalValue()
    case v: BsonObjectId =>
      v.getValue.toHexString
    case v: BsonArray =>
      "Array[" + v.getValues.size() + "]"
    case v: BsonBinary =>
      "[" + v.getData.length + " bytes]"
    case _: BsonNull =>
      "null"
    case x => String.valueOf(x)
  }

  /**
   * Wraps unlisted types in a temporary document under key "xxx" and strips the wrapper, leaving
   * just the value's JSON.
   */
  def asJson(bv: BsonValue): String = bv match {
    case v: BsonString     => Json.fromString(v.getValue).noSpaces
    case v: BsonInt32      => String.valueOf(v.getValue)
    case v: BsonInt64      => String.valueOf(v.getValue)
    case v: BsonDouble     => String.valueOf(v.getValue)
    case v: BsonDecimal128 => String.valueOf(v.getValue)
    case v: BsonDateTime   => String.valueOf(v.getValue)
    case v: BsonBoolean    => String.valueOf(v.getValue)
    case _: BsonNull       => "null"
    case v: BsonDocument   => v.toJson
    case _                 => new BsonDocument("xxx", bv).toJson.stripPrefix("{ \"xxx\" : ").stripSuffix(" }")
  }

  def asFormattedString(bv: BsonValue, format: String): String = {
    try {
      bv match {
        case v: BsonString =>
          format.format(v.getValue)
        case v: BsonDocument =>
          format.format("Object{" + v.values().size() + " fields}")
        case v: BsonDouble =>
          // An integer "d" conversion would throw for a double, so it becomes ".0f": "%5d" turns
          // into "%5.0f", and 2.6 prints as "    3".
          if (format.endsWith("d")) (format.dropRight(1) + ".0f").format(v.getValue)
          else format.format(v.getValue)
        case v: BsonInt32 =>
          format.format(v.getValue)
        case v: BsonInt64 =>
          format.format(v.getValue)
        case v: BsonDateTime =>
          // Passing a Date lets the format use %t date conversions.
          format.format(new Date(v.getValue))
        case v: BsonBoolean =>
          format.format(v.getValue)
        case v: BsonDecimal128 =>
          format.format(v.getValue.bigDecimalValue())
        case v: BsonObjectId =>
          format.format(v.getValue.toHexString)
        case v: BsonArray =>
          format.format("Array[" + v.getValues.size() + "]")
        case v: BsonBinary =>
          format.format("[" + v.getData.length + " bytes]")
        case _: BsonNull =>
          format.format("null")
        case x =>
          String.valueOf(x)
      }
    } catch {
      // A format that does not fit the value's type throws, and the plain toString is returned
      // instead.
      case _: Exception =>
        bv.toString
    }
  }

  /**
   * Takes epoch milliseconds and prints them with the shared Joda basic ISO date-time formatter.
   */
  def timestampAsString(v: Long): String = formatter.print(v)
}
