/*
 * Value-class wrapper that keeps report names separate from plain strings.
 */
package ambience.adhocreport

final case class AdhocReportName(value: String) extends AnyVal
