package ambience

/** The calendars dates are shown in: Gregorian, or the Thai Buddhist era (years 543 ahead). */
object CalendarHelper {
  val Gregorian: String = "gregorian"
  val Buddhist: String  = "buddhist"

  val BuddhistOffset: Int = 543
}
