/*
 * Builds a SendMail from SAX events for a send-mail element, or the tag given to the constructor.
 * It reads the header attributes, collects body text and hands each attachment element to an
 * AttachmentSAX delegate, whose result is added to the mail at the attachment end tag.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SendMailSAX extends TaskSAX {
public SendMailSAX() {
this("send-mail");
}

public SendMailSAX(String tag) {
m_Tag = tag;
setSendMail(new SendMail());
}

public String getTag() {
return m_Tag;
}

protected void setSendMail(SendMail sendMail) {
m_SendMail = sendMail;
setTask(sendMail);
}

public Object getObject() {
return m_SendMail;
}

/**
 * While a delegate is set, text goes to it; otherwise every character chunk, including whitespace
 * between child elements, is appended to the mail body.
 */
public void characters(char[] ch, int start, int length) throws SAXException {
if (m_Delegate != null)
m_Delegate.characters(ch, start, length);
else
m_SendMail.addText(new String(ch, start, length));
}

protected void doStart(String name, Attributes attributes) {
if (!m_AttributesInitialized && name.equals(m_Tag)) {
initAttributes(attributes);
} else if (name.equals("attachment")) {
m_Delegate = new AttachmentSAX("attachment");
} else
super.doStart(name, attributes);
}

/**
 * SAX returns null for an absent attribute, so a missing bcc replaces the constructor's empty
 * string with null.
 */
protected void initAttributes(Attributes attributes) {
m_SendMail.setFrom(attributes.getValue("from"));
m_SendMail.setTo(attributes.getValue("to"));
m_SendMail.setCc(attributes.getValue("cc"));
m_SendMail.setBcc(attributes.getValue("bcc"));
m_SendMail.setSubject(attributes.getValue("subject"));
super.initAttributes(attributes);
}

protected void doEnd(String name) {
if (name.equals("attachment")) {
Attachment attachment = (Attachment) m_Delegate.getObject();
m_SendMail.addAttachment(attachment);
} else
super.doEnd(name);
}

protected SendMail m_SendMail;
private String m_Tag;
}
