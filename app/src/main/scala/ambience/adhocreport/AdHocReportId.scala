/*
 * Typed wrapper for a report id string; AnyVal avoids boxing where possible.
 */
package ambience.adhocreport

final case class AdHocReportId(value: String) extends AnyVal
