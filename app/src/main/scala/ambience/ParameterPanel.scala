/*
 * Declares four date and time item types for panels, plus case classes that each hold a value with
 * optional bounds, where None means no bound on that side.
 */
package ambience

import ambience.panel.Panel

object ParameterPanel {
  import Panel.ItemType

  val Date          = ItemType("Date")
  val Time          = ItemType("Time")
  val Timestamp     = ItemType("Timestamp")
  val TimestampLong = ItemType("TimestampLong")

  final case class DateSetup(value: String, min: Option[String] = None, max: Option[String] = None)
  final case class TimeSetup(value: String, min: Option[String] = None, max: Option[String] = None)

  /**
   * Timestamp bounds are kept as separate date limits and time limits, not as one combined range.
   */
  final case class TimestampSetup(value: String,
                                  minDate: Option[String] = None, maxDate: Option[String] = None,
                                  minTime: Option[String] = None, maxTime: Option[String] = None)

  /**
   * Same bounds as TimestampSetup, but the value is a Long while the bounds stay strings.
   */
  final case class TimestampLongSetup(value: Long,
                                      minDate: Option[String] = None, maxDate: Option[String] = None,
                                      minTime: Option[String] = None, maxTime: Option[String] = None)
}
