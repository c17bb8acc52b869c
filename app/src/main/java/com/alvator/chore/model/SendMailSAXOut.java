/*
 * Writes a SendMail as one SAX element. The start tag carries xml:space="preserve" and the header
 * attributes, followed by the notes child, an attachments wrapper holding each attachment, the
 * body text, and then the end tag. The two output methods differ only in whether the tag name
 * comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SendMailSAXOut extends TaskSAXOut {
public String getTagName() {
return "send-mail";
}

public void output(ISAXOut out, IBean bean) {
SendMail sendMail = (SendMail) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(sendMail, attributes);
out.startElement(bean.getTagName(), attributes);
outputChild(out, sendMail);
outputChildren(out, sendMail);
out.characters(sendMail.getText());
out.endElement(bean.getTagName());
}

public void output(ISAXOut out, IBean bean, String tagName) {
SendMail sendMail = (SendMail) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(sendMail, attributes);
out.startElement(tagName, attributes);
outputChild(out, sendMail);
outputChildren(out, sendMail);
out.characters(sendMail.getText());
out.endElement(tagName);
}

public void buildAttributes(SendMail sendMail, AttributesImpl attributes) {
// Preserve tells readers to keep the body's whitespace as written; it is added first, then each
// non-null header, then the base name and enabled attributes.
attributes.addAttribute("http://www.w3.org/XML/1998/namespace",
"space", "xml:space", "CDATA", "preserve");
String from = sendMail.getFrom();
if (from != null)
attributes.addAttribute("", "from", "from", "CDATA", from);
String to = sendMail.getTo();
if (to != null)
attributes.addAttribute("", "to", "to", "CDATA", to);
String cc = sendMail.getCc();
if (cc != null)
attributes.addAttribute("", "cc", "cc", "CDATA", cc);
String bcc = sendMail.getBcc();
if (bcc != null)
attributes.addAttribute("", "bcc", "bcc", "CDATA", bcc);
String subject = sendMail.getSubject();
if (subject != null)
attributes.addAttribute("", "subject", "subject", "CDATA", subject);
super.buildAttributes(sendMail, attributes);
}

public void outputChild(ISAXOut out, SendMail sendMail) {
super.outputChild(out, sendMail);
}

public void outputChildren(ISAXOut out, SendMail sendMail) {
super.outputChildren(out, sendMail);
// The wrapper element is written even when the attachment list is empty.
out.startElement("attachments", new AttributesImpl());
out.output(sendMail.getAttachmentIterator());
out.endElement("attachments");
}
}
