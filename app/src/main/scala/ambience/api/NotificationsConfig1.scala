/*
 * Holds a source string and message and email send flags, with version defaulting to 1.
 */
package ambience.api

final case class NotificationsConfig1(
  version: Int = 1,
  source: String,
  sendMessage: Boolean,
  sendEmail: Boolean
)
