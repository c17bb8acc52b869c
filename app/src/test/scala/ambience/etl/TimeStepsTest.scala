/*
 * Runs chains of date, time and timestamp steps through the program's ChainRunner and checks the
 * text and date-time fields they write. Values are traced across a month end, midnight and a leap
 * day.
 */
package ambience.etl

import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import StepsTestSupport._

/** The date, time and timestamp steps, run through the program. */
class TimeStepsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  def str(doc: Document, field: String): Option[String] = doc.get[BsonString](field).map(_.getValue)

  test("dates are shifted and formatted") {
    val out = run(
      s("date.Add-Subtract", """{"sourceField":"due","op":"Add","year":0,"month":1,"day":1,"destField":"next"}"""),
      s("date.Format", """{"sourceField":"next","format":"d MMMM yyyy","locale":"en","destField":"text"}""")
    )(Document("due" -> "2024-01-31"), Document("due" -> "31/01/2024"))
    assertEquals(out.map(d => (str(d, "next"), str(d, "text"))), List((Some("2024-03-01"), Some("1 March 2024")), (None, None)))
  }

  test("times of day are shifted across midnight and compared") {
    val out = run(
      s("time.Add-Subtract", """{"sourceField":"start","op":"Add","hours":2,"mins":30,"secs":0,"destField":"end"}"""),
      s("time.MinField", """{"field1":"start","field2":"end","destField":"first"}""")
    )(Document("start" -> "22:15:00"))
    // 22:15 plus 2:30 wraps to 00:45, and as a time of day that is earlier than 22:15, so first
    // takes the end value.
    assertEquals((str(out.head, "end"), str(out.head, "first")), (Some("00:45:00"), Some("00:45:00")))
  }

  test("timestamps are parsed from text, shifted, compared and written again") {
    val out = run(
      s("timestamp.ParseString", """{"sourceField":"at","format":"yyyy-MM-dd HH:mm:ss","locale":"","destField":"ts"}"""),
      s("timestamp.AddSubMillis", """{"sourceField":"ts","op":"Subtract","hours":1,"mins":0,"secs":30,"millis":0,"destField":"earlier"}"""),
      s("timestamp.DiffMs", """{"lhsField":"ts","rhsField":"earlier","destField":"gap"}"""),
      s("timestamp.LocalFormat", """{"sourceField":"earlier","format":"dd/MM/yyyy HH:mm:ss","locale":"","destField":"text"}""")
    )(Document("at" -> "2024-03-01 00:30:00"))
    val doc = out.head
    // One hour and 30 seconds is 3,600,000 + 30,000 = 3,630,000 ms.
    assertEquals(doc.get[BsonDateTime]("ts").map(_.getValue - doc.get[BsonDateTime]("earlier").get.getValue), Some(3630000L))
    // gap is read as any BSON number, so the check holds whatever numeric type DiffMs writes.
    assertEquals(doc.get[org.mongodb.scala.bson.BsonValue]("gap").map(_.asNumber.longValue), Some(3630000L))
    // Going back from 00:30:00 on 1 March crosses midnight into 29 February, which gives 23:29:30.
    assertEquals(str(doc, "text"), Some("29/02/2024 23:29:30"))
  }
}
