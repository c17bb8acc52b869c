/*
 * Runs chains of sequence, compare, binary and config steps through the program's ChainRunner,
 * using the run and s helpers of StepsTestSupport, and checks the records that come out. Each test
 * builds a chain from step types and JSON settings and feeds it a few BSON documents. It then
 * reads typed fields back with the int and str helpers. In the chain-state test the write step
 * must come before the read step.
 */
package ambience.etl

import java.security.MessageDigest
import java.util.Base64

import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json
import StepsTestSupport._

/** The sequence, compare, binary and config steps, run through the program. */
class RecordStepsTest extends munit.FunSuite {
  /**
   * Allows three minutes per test, which is longer than the 60 seconds each run call may wait for
   * its chain.
   */
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  /**
   * Gives None when the field is missing or holds a BSON type other than a 32-bit integer; str
   * below does the same for strings.
   */
  def int(doc: Document, field: String): Option[Int] = doc.get[BsonInt32](field).map(_.getValue)
  def str(doc: Document, field: String): Option[String] = doc.get[BsonString](field).map(_.getValue)

  test("records are numbered in sequence and round robin, and the top ones kept") {
    // In input order, n runs 10, 15, 20, 25 and lane runs 1, 2, 1, 2. So score 9 gets n 15 and
    // lane 2, and score 7 gets n 25 and lane 2; TopX with x 2 then keeps scores 9 and 7.
    val out = run(
      s("sequence.PerRecord", """{"field":"n","start":10,"step":5}"""),
      s("sequence.RoundRobin", """{"field":"lane","start":1,"count":2}"""),
      s("compare.TopX", """{"field":"score","x":2}""")
    )(Document("score" -> 3), Document("score" -> 9), Document("score" -> 1), Document("score" -> 7))
    // Sorting by n keeps the check from depending on the order in which TopX emits the kept
    // records.
    assertEquals(out.map(d => (int(d, "score"), int(d, "n"), int(d, "lane"))).sortBy(_._2),
      List((Some(9), Some(15), Some(2)), (Some(7), Some(25), Some(2))))
  }

  test("a field's type is compared") {
    val out = run(s("compare.CompareType", """{"field":"v","expectedType":"String","resultField":"isText"}"""))(
      Document("v" -> "x"), Document("v" -> 1))
    // The string in v gives true and the integer gives false, one result per record in input
    // order.
    assertEquals(out.map(_.get[BsonBoolean]("isText").map(_.getValue)), List(Some(true), Some(false)))
  }

  test("bytes are decoded, hashed, encrypted and decrypted") {
    // The key field carries the 16 key bytes as Base64 text, and the iv field holds 16 characters,
    // one AES block.
    val key = Base64.getEncoder.encodeToString("0123456789abcdef".getBytes("UTF-8"))
    val out = run(
      s("binary.Base64ToBytes", """{"field":"b64","result":"bytes"}"""),
      s("binary.ChecksumSHA256", """{"field":"bytes","format":"base64","result":"sha"}"""),
      s("binary.EncryptBytes", """{"field":"bytes","secretField":"key","algorithm":"AES/CBC/PKCS5Padding","ivField":"iv","result":"secret"}"""),
      s("binary.DecryptBytes", """{"field":"secret","secretField":"key","algorithm":"AES/CBC/PKCS5Padding","ivField":"iv","result":"plain"}"""),
      s("binary.BytesToString", """{"field":"plain","encoding":"utf-8","result":"text"}""")
    )(Document("b64" -> BsonBinary(Base64.getEncoder.encode("hello".getBytes("UTF-8"))), "key" -> key, "iv" -> "fedcba9876543210"))
    val doc = out.head
    // The hash is taken over the decoded bytes of hello, so it must match a SHA-256 of hello
    // computed here and Base64-encoded as format asks.
    assertEquals(str(doc, "sha"), Some(Base64.getEncoder.encodeToString(MessageDigest.getInstance("SHA-256").digest("hello".getBytes("UTF-8")))))
    // Five bytes of hello, padded with PKCS5, fill exactly one 16-byte AES block.
    assertEquals(doc.get[BsonBinary]("secret").map(_.getData.length), Some(16))
    // Decrypting with the same key and iv and decoding as UTF-8 must give back the original word.
    assertEquals(str(doc, "text"), Some("hello"))
  }

  test("chain state is written and read, and only readable configuration keys are read") {
    val out = run(
      s("config.WriteState", """{"key":"last","field":"v"}"""),
      s("config.ReadState", """{"key":"last","field":"previous"}"""),
      s("config.ReadString", """{"key":"ambience.web.url","field":"url"}"""),
      s("config.ReadString", """{"key":"elixir.mongo.connectionString","field":"db"}""")
    )(Document("v" -> 1), Document("v" -> 2))
    // Each record's previous equals its own v, which shows the write happens before the read
    // within one record.
    assertEquals(out.map(d => int(d, "previous")), List(Some(1), Some(2)))
    assertEquals(out.map(d => str(d, "url")), List.fill(2)(Some(ambience.TestPlatform.properties("ambience.web.url"))))
    // The connection string key is not readable, so no db field is added to any record.
    assert(out.forall(d => !d.contains("db")), out)
  }
}
