/*
 * Defines numeric response codes and ready-made responses that pair a code with optional text.
 * Only the expiry response carries a value, its Long written as decimal text.
 */
package ambience
package frame

object ActivityResponse:
   val SetExpiry      = 1
   val AlreadyExpired = 2
   val NoCookie       = 3

   def SetExpiryResponse (value: Long): ActivityResponse =
      ActivityResponse (SetExpiry, Some(value.toString))

   val AlreadyExpiredResponse: ActivityResponse = ActivityResponse (AlreadyExpired, None)

   val NoCookieResponse: ActivityResponse = ActivityResponse (NoCookie, None)

/**
 * The code field holds one of the constants above.
 */
final case class ActivityResponse (code: Int, value: Option[String])
