/*
 * Case classes wrapping mix ids and names, exceptions with messages, and header-plus-rows data.
 */
package ambience.datablend.server

case class MixId(value: String)
case class MixName(value: String)

case class ProcessingError(ex: Exception, msg: String = "")
case class MixerData(headers: List[String], rawRecords: List[List[String]])
