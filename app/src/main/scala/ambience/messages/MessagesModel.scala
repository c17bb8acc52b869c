/*
 * Immutable data types for messages: a Message carries its recipients and inline Attachment values
 * with raw bytes, DownloadAttachment describes an attachment by id without content, and Status
 * holds per-message flags.
 */
package ambience.messages

object MessagesModel {

  /**
   * Recipient fields are Sets, so a duplicated address in to, cc or bcc collapses to one entry.
   */
  final case class Message(
                      _id:                  String,
                      uniqueKey:            String,
                      from:                 String,
                      to:                   Set[String],
                      cc:                   Set[String],
                      bcc:                  Set[String],
                      subject:              String,
                      message:              String,
                      attachments:          List[Attachment],
                      forwardedAttachments: List[String])

  /**
   * The length field is stored separately from bytes, and toString reports bytes.length rather
   * than length.
   */
  final case class Attachment(
                         name:        String,
                         bytes:       Array[Byte],
                         contentType: String,
                         length:      Long) {
    // Prints only the byte count instead of the raw content
    override def toString: String =
      "Attachment(" + name + ",[" + bytes.length + " bytes, contentType:" + contentType + "])"
  }

  /**
   * Holds only an id and metadata, with no byte content.
   */
  final case class DownloadAttachment(
                                       id:          String,
                                       name:        String,
                                       length:      Long,
                                       contentType: String)

  /**
   * All flags default to false, so Status() means unread, not deleted and not archived.
   */
  final case class Status(
                     read:                 Boolean = false,
                     deleted:              Boolean = false,
                     archived:             Boolean = false)
}
