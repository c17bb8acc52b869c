/*
 * Defines the ${...} placeholder tokens offered for report header and footer text and groups them
 * into choice lists.
 */
package ambience
package adhocreport.`export`

object HFFormat {
  val Title = "${title}"
  val PageNo = "${page-no}"
  val yyyyMMdd = "${yyyy-MM-dd}"
  val ddMMyyyy = "${dd/MM/yyyy}"
  val MMMMddYYYY = "${MMM dd yyyy}"
  val hhmmss = "${hh:mm:ss a}"
  val HHmmss = "${HH:mm:ss}"
  val hhmma = "${hh:mm a}"
  val hhmm = "${HH:mm}"

  def allChoices = List(
    Title,
    PageNo,
    yyyyMMdd,
    ddMMyyyy,
    MMMMddYYYY,
    hhmmss,
    HHmmss,
    hhmma,
    hhmm)

  /**
   * Same as allChoices without Title, so the title token is not offered for footers.
   */
  def footerChoices = List(
    PageNo,
    yyyyMMdd,
    ddMMyyyy,
    MMMMddYYYY,
    hhmmss,
    HHmmss,
    hhmma,
    hhmm)

  def timeFormat = List(
    yyyyMMdd,
    ddMMyyyy,
    MMMMddYYYY,
    hhmmss,
    HHmmss,
    hhmma,
    hhmm)
}
