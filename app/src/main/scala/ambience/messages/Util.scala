package ambience.messages

import com.alvator.json.JsonLens.root

/** Field lenses over message, inbox and attachment JSON. */
object Util {
  val MessageId   = root.messageId.string
  val From        = root.from.string
  val TO          = root.to.arr
  val CC          = root.cc.arr
  val BCC         = root.bcc.arr
  val Attachments = root.attachments.arr
  val Name        = root.name.string
  val Length      = root.length.long
}
