/*
 * Converts MongoDB BSON documents to and from raw bytes, JSON text, gzip-compressed bytes and
 * display strings, and reads nested values by dotted path. The serialising methods share one
 * BsonDocumentCodec and one encoder context, and each call writes into its own new
 * BasicOutputBuffer. The Seq overloads write their documents back to back into a single buffer.
 * The string renderers match on the concrete BsonValue subtype, and dates go through
 * timestampAsString with its shared formatter.
 */
package com.alvator.mongodb

import java.io._
import java.time._
import java.time.format._
import java.util.Date
import java.util.zip._
import io.circe.Json
import org.mongodb.scala.MongoClient.DEFAULT_CODEC_REGISTRY
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson._
import org.bson.codecs._
import org.bson.io._
import org.mongodb.scala.{ bson => mdb }
import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import org.bson.{BsonBoolean, BsonDocument, BsonInt32, BsonNull, BsonString, conversions}

object BsonUtils {

  private val documentCodec   = new BsonDocumentCodec
  /**
   * Encoding top-level documents as collectible makes the codec write any _id field first.
   */
  private val context         = org.bson.codecs.EncoderContext.builder.isEncodingCollectibleDocument(true).build
  /**
   * The pattern gives millisecond precision and an offset such as +02:00, or Z at zero offset, in
   * the JVM default zone, so output depends on the host; epoch 0 under UTC prints
   * 1970-01-01T00:00:00.000Z.
   */
  private val formatter       = (new DateTimeFormatterBuilder).appendPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").toFormatter.withZone(java.time.ZoneId.systemDefault())

  val Null:             BsonNull      = BsonNull()
  val True:             BsonBoolean   = BsonBoolean(true)
  val False:            BsonBoolean   = BsonBoolean(false)
  // Minimal BSON encoding of an empty document: int32 length 5 followed by the terminating zero byte
  val EmptyDocument:    RawBsonDocument = new RawBsonDocument(Array[Byte](5, 0, 0, 0, 0))

  def get(doc: Document, attr: String): Option[BsonValue] = get(doc.toBsonDocument, attr)

  /**
   * Any exception is turned into None, including asDocument on a non-document and the null that
   * BsonDocument.get returns for a missing key, which fails on the next step or becomes None at
   * the end.
   */
  def get(bv: BsonValue, attr: String): Option[BsonValue] = {
    // Follows a dotted path; "length" on an array yields its size
    @tailrec
    def doGet(bson :BsonValue, attrs: List[String]): Option[BsonValue] = {
      // The "length" segment is honoured only as the last remaining segment on an array: for
      // {a:{b:[1,2,3]}}, "a.b.length" gives BsonInt32(3), while "a.b.x" fails in asDocument and
      // yields None.
      if (bson.isArray && attrs == List("length")) Some(BsonInt32(bson.asArray().size())) else attrs match {
        case Nil          => Option(bson)
        case head :: tail => doGet(bson.asDocument().get(head), tail)
      }
    }

    try {
      doGet(bv, attr.split("\\.").toList)
    } catch {
      case _: Exception => None
    }
  }

  def toByteArray(doc: Document): Array[Byte] = toByteArray(doc.toBsonDocument)

  def toByteArray(doc: mdb.collection.mutable.Document): Array[Byte] = toByteArray(doc.toBsonDocument)

  /**
   * Produces the standard BSON bytes of one document, which fromByteArray reads back.
   */
  def toByteArray(doc: BsonDocument): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer()
    val writer = new BsonBinaryWriter(outputBuffer)

    documentCodec.encode(writer, doc, context)
    outputBuffer.toByteArray
  }

  /**
   * The documents are concatenated with no separator, and each one carries its own length prefix
   * so a reader can split them again.
   */
  def toByteArrayMutable(docs: Seq[BsonDocument]): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer()
    val writer = new BsonBinaryWriter(outputBuffer)

    for (doc <- docs) {
      documentCodec.encode(writer, doc, context)
    }

    outputBuffer.toByteArray
  }

  def toByteArray(docs: Seq[Document]): Array[Byte] = {
    val outputBuffer = new BasicOutputBuffer()
    val writer = new BsonBinaryWriter(outputBuffer)

    for (doc <- docs) {
      documentCodec.encode(writer, doc.toBsonDocument, context)
    }

    outputBuffer.toByteArray
  }

  def fromByteArray(bytes: Array[Byte]) = Document(new RawBsonDocument(bytes))

  def toDocument(bson: conversions.Bson) = bson.toBsonDocument(classOf[Document], DEFAULT_CODEC_REGISTRY)

  def toJson(bson: conversions.Bson): String = toDocument(bson).toJson()

  def toJson(doc: BsonDocument): String = doc.toJson()

  def toJson(doc: Document): String = doc.toJson()

  def toJson(doc: collection.mutable.Document): String = doc.toJson()

  def fromJson(json: String) = Document(BsonDocument.parse(json))

  /**
   * The stream is closed before the buffer is read, because closing writes the gzip trailer;
   * reading any earlier would give truncated data.
   */
  def gzip(bytes: Array[Byte]): Array[Byte] = {
    val baos = new ByteArrayOutputStream
    val os = new GZIPOutputStream(baos)

    os.write(bytes)
    os.close()
    baos.toByteArray
  }

  def ungzip(bytes: Array[Byte]): Array[Byte] = {
    val is = new GZIPInputStream(new ByteArrayInputStream(bytes))

    // Reads to end of stream; corrupt input throws, and the stream is still closed.
    try is.readAllBytes()
    finally is.close()
  }

  /**
   * Keeps the text after the first "@", so "1234@worker" gives "worker"; a value without "@" gives
   * None.
   */
  def pidMachine(pid: BsonString): Option[BsonString] = {
    val s = pid.getValue
    val idx = s.indexOf("@")

    if (idx >= 0) Some(BsonString(s.substring(idx + 1))) else None
  }

  /**
   * Base entries are copied first and then add's entries, so add wins on duplicate keys while
   * keeping base's key order: base {a:1,b:2} with add {b:3} gives {a:1,b:3}. Neither input is
   * modified.
   */
  def enrich(add: BsonDocument)(base: BsonDocument): BsonDocument = {
    val doc = new BsonDocument()

    base.entrySet().asScala.foreach{ entry => doc.put(entry.getKey, entry.getValue)}
    add.entrySet().asScala.foreach  { entry => doc.put(entry.getKey, entry.getValue)}

    doc
  }

  /**
   * Gives a short human-readable summary: containers show only their size, and doubles are rounded
   * to two decimals, so 3.14159 becomes "3.14".
   */
  def asString(bv: BsonValue): String = {
    bv match {
      case v: BsonString      => v.getValue
      case v: BsonDocument    => s"Object{${v.values.size} fields}"
      case v: BsonDouble      => f"${v.getValue}%.2f"
      case v: BsonInt32       => v.getValue.toString
      case v: BsonInt64       => v.getValue.toString
      case v: BsonDateTime    => timestampAsString(v.getValue)
      case v: BsonBoolean     => v.getValue.toString
      case v: BsonDecimal128  => v.getValue.bigDecimalValue.toString
      case v: BsonObjectId    => v.getValue.toHexString
      case v: BsonArray       => s"Array[${v.getValues.size}]"
      case v: BsonBinary      => s"[${v.getData.length} bytes]"
      case _ : BsonNull       => "null"
      case x                  =>  String.valueOf(x)
    }
  }

  def asJson(bv: BsonValue): String = {
    bv match {
      // circe escapes and quotes the text, so a"b becomes "a\"b".
      case v: BsonString      => Json.fromString(v.getValue).noSpaces
      case v: BsonInt32       => v.getValue.toString
      case v: BsonInt64       => v.getValue.toString
      case v: BsonDouble      => v.getValue.toString
      case v: BsonDecimal128  => v.getValue.toString
      case v: BsonDateTime    => v.getValue.toString
      case v: BsonBoolean     => v.getValue.toString
      case _ : BsonNull       => "null"
      case v: BsonDocument    => v.toJson
      // Wrap the value in a temporary document and strip the wrapper from its JSON
      case _                  => (new BsonDocument("xxx", bv)).toJson.stripPrefix("{ \"xxx\" : ").stripSuffix(" }")
    }
  }

  /**
   * A double paired with a "d" pattern is rewritten to ".0f", so 2.7 with "%5d" uses "%5.0f" and
   * gives "    3".
   */
  def asFormattedString(bv: BsonValue, format: String): String = try {
    bv match {
      case v: BsonString      => format.format(v.getValue)
      case v: BsonDocument    => format.format(s"Object{${v.values.size} fields}")
      case v: BsonDouble      => if (format.endsWith("d")) (format.dropRight(1) + ".0f").format(v.getValue) else format.format(v.getValue)
      case v: BsonInt32       => format.format(v.getValue)
      case v: BsonInt64       => format.format(v.getValue)
      // Passing a java.util.Date lets %t date conversions work on the pattern.
      case v: BsonDateTime    => format.format(new Date(v.getValue))
      case v: BsonBoolean     => format.format(v.getValue)
      case v: BsonDecimal128  => format.format(v.getValue.bigDecimalValue)
      case v: BsonObjectId    => format.format(v.getValue.toHexString)
      case v: BsonArray       => format.format(s"Array[${v.getValues.size}]")
      case v: BsonBinary      => format.format(s"[${v.getData.length} bytes]")
      case _ : BsonNull       => format.format("null")
      case x                  => String.valueOf(x)
    }
  } catch {
    // Any formatting mismatch, such as "%d" applied to a string, falls back to the value's
    // toString.
    case _: Exception => bv.toString
  }

  def timestampAsString(v: Long): String = formatter.format(Instant.ofEpochMilli(v))
}
