/*
 * Reads an element that may be "encrypted": its text is then collected, Base64-decoded, gunzipped
 * and parsed as XML into the wrapped delegate. Any other element's events go straight to the
 * wrapped delegate, and getObject always asks that delegate.
 */
package com.alvator.sax.delegates;

import com.alvator.arch.ByteUtil;
import com.alvator.sax.BasicSAXDelegate;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EncryptedSAX extends BasicSAXDelegate {
	public EncryptedSAX(BasicSAXDelegate delegate) {
		m_Next = delegate;
	}
	public Object getObject() {
		return m_Next.getObject();
	}
	protected void doStart(String elementName, Attributes attributes) {
		// Any other element name stores the wrapped delegate in the inherited m_Delegate, and the
		// event methods then pass through super.
		if ("encrypted".equals(elementName)) {
			m_IsEncrypted = true;
		}
		else {
			m_Delegate = m_Next;
		}
	}
	public void characters(char[] buffer, int offset, int length)
		throws SAXException {
			if (m_IsEncrypted) {
				// Text can arrive in several chunks, so it is gathered here and decoded only at
				// endElement.
				m_StringBuffer.append(new String(buffer, offset, length));
			}
			else {
				super.characters(buffer, offset, length);
			}
		}
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
			super.endElement(uri, localName, qName);
			if (m_IsEncrypted) {
				// The collected text is Base64, the decoded bytes are gzip data, and the unzipped
				// stream is XML parsed with m_Next as its handler.
				String encoded = m_StringBuffer.toString();
				try {
					ByteArrayInputStream byteIS =
						new ByteArrayInputStream(ByteUtil.decodeBase64(encoded));
					GZIPInputStream zipIS = new GZIPInputStream(byteIS);
					SAXParserFactory saxFact = SAXParserFactory.newInstance();
					// External general and parameter entities are switched off for the inner
					// parse.
					saxFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser saxParser = saxFact.newSAXParser();
					saxParser.parse(zipIS, m_Next);
				}
				catch (Exception e) {
					// Any failure, such as bad Base64, data that is not gzip or malformed XML, is
					// logged and the outer parse goes on.
					m_Log.error("Can't decrypt data: " + e, e);
				}
			}
		}
	private final BasicSAXDelegate m_Next;
	private StringBuffer m_StringBuffer = new StringBuffer();
	private boolean m_IsEncrypted;
}
