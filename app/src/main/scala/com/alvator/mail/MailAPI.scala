package com.alvator.mail

/** The mails the server sends. */
object MailAPI {
  /** A mail with HTML content to a list of addresses. */
  final case class Mail(to: List[String], subject: String, content: String)

  final case class Attachment(filename: String, bytes: Array[Byte], mimeType: String)

  /** A mail with copies, a reply-to address and attachments. */
  final case class Mail2(
    to: List[String],
    cc: List[String],
    bcc: List[String],
    replyTo: List[String],
    subject: String,
    body: String,
    attachments: List[Attachment]
  )
}
