/*
 * Parses dates written as dash-separated numbers and times written with colons or dots, from plain
 * or BSON strings, through extractors that return None on any parse failure. Each value reduces to
 * one Int that its ordering subtracts to compare, and toString rebuilds a zero-padded text form.
 */
package ambience.dataExplorer.validate

object DateSupport {
  //todo adopt eventually to java8 java.time.LocalDate
  class LocalDateSupport(yyyy: Int, mm: Int, dd: Int) {
    /**
     * Packs the fields as decimal digits, so 2021-03-05 becomes 20210305, keeping numeric order
     * equal to calendar order.
     */
    def toInt: Int = yyyy * 10000 + mm * 100 + dd
    override def toString: String = {
      //todo abstract some thing for lifting single digit number adding a leading 0
      Array(yyyy, mm, dd)
        .map(v => if (v < 10) s"0$v" else s"$v")
        .mkString("-")
    }
  }
  object LocalDateSupport {
    import scala.util.Try
    import org.bson.BsonString

    def unapply(s: String): Option[LocalDateSupport] = {
      val parts = s.split("-")
      // Missing or non-numeric parts throw inside Try and become None; parts beyond the third are
      // ignored.
      Try(new LocalDateSupport(parts(0).toInt, parts(1).toInt, parts(2).toInt)).toOption
    }

    def unapply(bs: BsonString): Option[LocalDateSupport] = unapply(bs.getValue)

    object LocalDateOrdering extends Ordering[LocalDateSupport] {
      override def compare(x: LocalDateSupport, y: LocalDateSupport) =
        x.toInt - y.toInt
    }
  }

  class LocalTimeSupport(hh: Int, mm: Int, ss: Int = 0) {
    /**
     * For example, 12:30:15 gives 45015 seconds.
     */
    def asSecs: Int = hh * 60 * 60 + mm * 60 + ss
    override def toString: String = {
      //todo abstract some thing for lifting single digit number adding a leading 0
      Array(hh, mm, ss)
        .map(v => if (v < 10) s"0$v" else s"$v")
        .mkString(":")
    }
  }
  object LocalTimeSupport {
    import scala.util.Try
    import org.mongodb.scala.bson.BsonString

    /**
     * The dot form is tried only when the colon form yields None.
     */
    def unapply(s: String): Option[LocalTimeSupport] = unapplyColon(s).orElse(unapplyDot(s))

    def unapply(bs: BsonString): Option[LocalTimeSupport] = unapply(bs.getValue)

    def unapplyColon(s: String): Option[LocalTimeSupport] = {
      val parts = s.split(":")
      Try(new LocalTimeSupport(parts(0).toInt, parts(1).toInt, parts(2).toInt)).toOption
    }

    def unapplyDot(s: String): Option[LocalTimeSupport] = {
      val parts = s.split("\\.")
      Try(new LocalTimeSupport(parts(0).toInt, parts(1).toInt, parts(2).toInt)).toOption
    }
  }

  object LocalTimeOrdering extends Ordering[LocalTimeSupport] {
    override def compare(x: LocalTimeSupport, y: LocalTimeSupport) =
      x.asSecs - y.asSecs
  }
}
