package ambience.etl.jdbc.sql

/** How a database writes names in SQL. */
final case class Dialect(quoteStart: String, quoteEnd: String) {
  /** A name in quotes, a quote inside it doubled. */
  def quote(name: String): String = quoteStart + name.replace(quoteEnd, quoteEnd + quoteEnd) + quoteEnd
}

object Dialect {
  /** SQL's standard double quotes. */
  val defaultDialect: Dialect = Dialect("\"", "\"")
}
