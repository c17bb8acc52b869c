package com.alvator.mail

import com.alvator.arch.LogMessage
import MailAPI.{Mail, Mail2}

/** Sends mail; `LogMessage.None` means sent, any other message tells why not. */
trait MailSender {
  def send(mail: Mail): LogMessage
  def send(mail: Mail2): LogMessage
}
