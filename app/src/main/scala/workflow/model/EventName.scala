package workflow.model

import io.circe.*

object EventName {

  /**
   * Uses a bare JSON string, not an object with a value field; non-string JSON fails decoding.
   */
  implicit val codec: Encoder[EventName] & Decoder[EventName] = new Encoder[EventName]
    with Decoder[EventName] {

    override def apply(a: EventName): Json = Json.fromString(a.value)

    override def apply(c: HCursor): Decoder.Result[EventName] = c.as(Decoder.decodeString).map(EventName(_))

  }

  /**
   * A wildcard event name that is used to indicate that any matching event is ok
   */
  val wildCard: EventName = EventName("*")

}

final case class EventName(value: String) extends AnyVal
