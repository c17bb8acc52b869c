/*
 * Holds binary content for the logical model in two forms: the text as read from the document, and
 * a byte array produced from that text by ByteUtil.decodeBase64 on first request. Both copy paths
 * give the copy the same byte array reference; they do not duplicate the array.
 */
package com.alvator.report2.logical.model;

import com.alvator.arch.ByteUtil;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.io.IOException;

public class ByteArray extends LogicalModelElement implements IBean {

	public static boolean isHidden(String propId) {
		return false;
	}

	public String getTagName() {
		return "bytes";
	}
	public void loaded() {
		super.loaded();
	}
	public void dispose() {
	}
	public void copyAttrs(Element e) {
		super.copyAttrs(e);
	}
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException {
		ByteArray o = (ByteArray)super.shallowCopy();
		o.m_RawBytes = m_RawBytes;
		return o;
	}
	
	/**
	 * Decodes only when no bytes are cached. After that, text changes through setText or addText
	 * do not change the returned bytes until setBytes or setRawBytes resets the cache.
	 */
	public byte[] getBytes() throws IOException {
		if (m_RawBytes == null) {
			m_RawBytes = ByteUtil.decodeBase64(getText());
		}
		return m_RawBytes;
	}
	
	public void setBytes(byte[] rawBytes) {
		m_RawBytes = rawBytes;
	}
	
	public byte[] getRawBytes() {
		return m_RawBytes;
	}
	
	public void setRawBytes(byte[] rawBytes) {
		m_RawBytes = rawBytes;
	}
	
	/**
	 * Appends rather than replaces, so text delivered in several pieces is joined. The null branch
	 * covers a previous setText(null), since the field starts empty.
	 */
	public void addText(String text) {
		if (m_Text == null) {
			m_Text = text;
		} else {
			m_Text += text;
		}
	}

	public void setText(String s) {
		m_Text = s;
	}
	public String getText() {
		return m_Text;
	}
    /**
     * Transient, so Java serialization keeps only the text, and getBytes rebuilds the bytes from
     * it.
     */
    protected transient byte[] m_RawBytes;
	protected String m_Text = "";   
	public ByteArray deepCopy() {
		ByteArray n = new ByteArray();
		copyInto(n);
		return n;
	}
	protected void copyInto(ByteArray n) {
		super.copyInto(n);
		n.m_RawBytes = m_RawBytes;
		n.m_Text = m_Text;
	}
}
