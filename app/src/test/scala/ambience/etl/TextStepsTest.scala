/*
 * Runs chains of string, array, null, boolean and filter steps through the program's ChainRunner
 * and checks the records each chain gives back. Each test sets up a chain with s and runs it on
 * BSON documents with run. It then compares single fields or whole documents, and str reads a
 * string field as an Option. Step order within a chain matters, because a step reads fields that
 * an earlier step wrote.
 */
package ambience.etl

import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonNull, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import io.circe.Json
import scala.jdk.CollectionConverters._
import StepsTestSupport._

/** The string, array, null, boolean and filter steps, run through the program. */
class TextStepsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  def str(doc: Document, field: String): Option[String] = doc.get[BsonString](field).map(_.getValue)

  test("strings are replaced, split, joined again, and an NRIC picked out") {
    val out = run(
      s("string.Replace", """{"field":"tags","keyword":"; ","value":","}"""),
      s("string.Split", """{"field":"tags","output":"list","separator":","}"""),
      s("array.reduce.Concat", """{"field":"list","separator":"|","output":"joined"}"""),
      s("string.ExtractNRIC", """{"field":"note","output":"nric"}""")
    )(Document("tags" -> "red; green; blue", "note" -> "was S1234567A, now S1234567D"), Document("tags" -> 7, "note" -> "none"))
    assertEquals(out.head.get[BsonArray]("list").map(_.getValues.asScala.toList), Some(List(BsonString("red"), BsonString("green"), BsonString("blue"))))
    assertEquals(str(out.head, "joined"), Some("red|green|blue"))
    // The note holds two candidates of the same shape, and only the second, S1234567D, is expected
    // in nric.
    assertEquals(str(out.head, "nric"), Some("S1234567D"))
    // a field that holds no string is left as it is
    assertEquals(out(1), Document("tags" -> 7, "note" -> "none"))
  }

  test("LDIF text with CRLF line ends gives a record per entry, folded lines joined as written") {
    // The description line is folded: the next line starts with two spaces, and the first space
    // marks the fold. The second space stays, so the value reads "Works in the sales team".
    val ldif = "dn: cn=Ann Lee,dc=example,dc=com\r\ncn: Ann Lee\r\ndescription: Works in the\r\n  sales team\r\n\r\n" +
      "dn: cn=Bob Tan,dc=example,dc=com\r\ncn: Bob Tan\r\n"
    val out = run(s("string.DecodeLDIF", """{"field":"ldif","output":"entry"}"""))(Document("id" -> 1, "ldif" -> ldif))
    assertEquals(out.map(_.get[org.bson.BsonDocument]("entry").map(e => (e.getString("cn").getValue,
      Option(e.get("description")).map(_.asString.getValue)))), List(Some(("Ann Lee", Some("Works in the sales team"))),
      Some(("Bob Tan", None))))
    // Each output record keeps the input's id and drops the ldif field it was decoded from.
    assert(out.forall(d => d.contains("id") && !d.contains("ldif")), out)
  }

  test("nulls are replaced in the fields a regex names, and the others removed") {
    // NullsToString must run first. name is null and matches name.*, so it becomes unknown, while
    // age does not match and stays null until RemoveNulls drops it. nameAlt and x are not null and
    // pass through unchanged.
    val out = run(
      s("null.NullsToString", """{"fieldRegex":"name.*","value":"unknown"}"""),
      s("null.RemoveNulls", """{"fieldRegex":".*"}""")
    )(Document("name" -> BsonNull(), "nameAlt" -> "Al", "age" -> BsonNull(), "x" -> 1))
    assertEquals(out, List(Document("name" -> "unknown", "nameAlt" -> "Al", "x" -> 1)))
  }

  test("booleans are combined and negated, and records filtered by the result") {
    // Record 1 gives done true and open false, and record 2 gives done false and open true. Record
    // 3, whose shipped holds a string, does not come through either, so only record 2 is kept.
    val out = run(
      s("boolean.And", """{"inputs":["paid","shipped"],"outField":"done"}"""),
      s("boolean.Not", """{"input":"done","output":"open"}"""),
      s("filter.Boolean", """{"field":"open","keepIf":true}""")
    )(Document("id" -> 1, "paid" -> true, "shipped" -> true), Document("id" -> 2, "paid" -> true, "shipped" -> false),
      Document("id" -> 3, "paid" -> false, "shipped" -> "no"))
    assertEquals(out.map(d => (d.get[org.mongodb.scala.bson.BsonInt32]("id").map(_.getValue), d.get[BsonBoolean]("open").map(_.getValue))),
      List((Some(2), Some(true))))
  }
}
