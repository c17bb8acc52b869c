/*
 * Models a task that sends one mail message, holding from, to, cc, bcc and subject strings, a body
 * text and an ordered list of attachments. loaded and dispose run the base Task work and then pass
 * on to each attachment. copyAttrs writes the non-null header strings as element attributes.
 * shallowCopy copies only those strings onto a reflected new instance, while deepCopy goes through
 * copyInto to build a new list of deep-copied attachments along with the text.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SendMail extends Task implements IBean {
public static boolean isHidden(String attrName) {
return false;
}

/**
 * Bcc starts as an empty string rather than null, so copyAttrs and the SAX writer emit an empty
 * bcc attribute until setBcc is called with null.
 */
public SendMail() {
m_Bcc = "";
}

public String getTagName() {
return "send-mail";
}

public void loaded() {
super.loaded();
for (Iterator e = m_Attachment.iterator(); e.hasNext();) {
IBean bean = (IBean) e.next();
bean.loaded();
}
}

/**
 * Disposes each attachment, then drops the list; the null check lets a second call pass without
 * touching the list.
 */
public void dispose() {
if (m_Attachment != null) {
for (Iterator e = m_Attachment.iterator(); e.hasNext();) {
IBean bean = (IBean) e.next();
bean.dispose();
}
}
m_Attachment = null;
}

public void copyAttrs(Element child) {
if (m_From != null)
child.setAttribute("from", m_From);
if (m_To != null)
child.setAttribute("to", m_To);
if (m_Cc != null)
child.setAttribute("cc", m_Cc);
if (m_Bcc != null)
child.setAttribute("bcc", m_Bcc);
if (m_Subject != null)
child.setAttribute("subject", m_Subject);
super.copyAttrs(child);
}

public Object shallowCopy() throws InstantiationException,
IllegalAccessException {
// The base copy creates the instance by reflection and copies name and enabled; attachments and
// text stay at the new instance's defaults, an empty list and an empty string.
SendMail sendMail = (SendMail) super.shallowCopy();
sendMail.m_From = m_From;
sendMail.m_To = m_To;
sendMail.m_Cc = m_Cc;
sendMail.m_Bcc = m_Bcc;
sendMail.m_Subject = m_Subject;
return sendMail;
}

public String getTypeName() {
return "SendMail";
}

public void addAttachment(Attachment attachment) {
m_Attachment.add(attachment);
}

public void addAttachment(int index, Attachment attachment) {
m_Attachment.add(index, attachment);
}

public void addAllAttachments(Collection<Attachment> attachments) {
m_Attachment.addAll(attachments);
}

public int indexOfAttachment(Attachment attachment) {
return m_Attachment.indexOf(attachment);
}

public void removeAttachment(Attachment attachment) {
m_Attachment.remove(attachment);
}

public void removeAllAttachments(Collection attachments) {
m_Attachment.removeAll(attachments);
}

public void removeAllAttachments() {
m_Attachment.clear();
}

public Attachment getAttachment(int index) {
return m_Attachment.get(index);
}

public int getAttachmentCount() {
return m_Attachment.size();
}

public Iterator<Attachment> getAttachmentIterator() {
return m_Attachment.iterator();
}

/**
 * Returns the field itself, so changes made through the returned list show in this mail.
 */
public List<Attachment> getAttachmentList() {
return m_Attachment;
}

public void setAttachmentList(List<Attachment> attachmentList) {
m_Attachment = attachmentList;
}

public String getFrom() {
return m_From;
}

public void setFrom(String from) {
m_From = from;
}

public String getTo() {
return m_To;
}

public void setTo(String to) {
m_To = to;
}

public String getCc() {
return m_Cc;
}

public void setCc(String cc) {
m_Cc = cc;
}

public String getBcc() {
return m_Bcc;
}

public void setBcc(String bcc) {
m_Bcc = bcc;
}

public String getSubject() {
return m_Subject;
}

public void setSubject(String subject) {
m_Subject = subject;
}

protected List<Attachment> m_Attachment = new ArrayList<Attachment>();
protected String m_From;
protected String m_To;
protected String m_Cc;
protected String m_Bcc;
protected String m_Subject;

/**
 * SAX may deliver body text in several chunks and each is appended, so "Hel" then "lo" gives
 * "Hello"; the null branch only matters after setText(null), since the field starts as an empty
 * string.
 */
public void addText(String text) {
if (m_Text == null)
m_Text = text;
else
m_Text = m_Text + text;
}

public void setText(String text) {
m_Text = text;
}

public String getText() {
return m_Text;
}

protected String m_Text = "";

public SendMail deepCopy() {
SendMail sendMail = new SendMail();
copyInto(sendMail);
return sendMail;
}

protected void copyInto(SendMail sendMail) {
super.copyInto(sendMail);
sendMail.m_From = m_From;
sendMail.m_To = m_To;
sendMail.m_Cc = m_Cc;
sendMail.m_Bcc = m_Bcc;
sendMail.m_Subject = m_Subject;
// A fresh list keeps the copy from sharing attachment objects with this mail.
sendMail.m_Attachment = new ArrayList<Attachment>();
for (Attachment attachment : m_Attachment)
sendMail.addAttachment(attachment.deepCopy());
sendMail.m_Text = m_Text;
}

}
