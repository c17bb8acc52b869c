/*
 * Models a QR code barcode by adding an error correction level, a character set and a width to
 * what BarcodeBasic holds. Each of these fields is null until set. copyAttrs, shallowCopy and
 * deepCopy each handle these three fields and also pass to the base class, so both layers are
 * carried.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public
class QRCode extends BarcodeBasic
		implements IBean {

	static public boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return QRCODE;
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	/**
	 * Writes only the fields that are set, then lets the base class add its own attributes.
	 */
	public void copyAttrs(Element elm) {
		if (m_ErrorCorrectionLevel != null) {
			elm.setAttribute("error-correction-level", m_ErrorCorrectionLevel);
		}
		if (m_CharacterSet != null) {
			elm.setAttribute("character-set", m_CharacterSet);
		}
		if (m_Width != null) {
			elm.setAttribute("width", m_Width.toString());
		}
		super.copyAttrs(elm);
	}

	/**
	 * Casts the base copy to QRCode, then copies the three fields onto it.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		QRCode o = (QRCode) super.shallowCopy();
		o.m_ErrorCorrectionLevel = m_ErrorCorrectionLevel;
		o.m_CharacterSet = m_CharacterSet;
		o.m_Width = m_Width;
		return o;
	}

	public String getErrorCorrectionLevel() {
		return m_ErrorCorrectionLevel;
	}

	public void setErrorCorrectionLevel(String value) {
		m_ErrorCorrectionLevel = value;
	}

	public String getCharacterSet() {
		return m_CharacterSet;
	}

	public void setCharacterSet(String value) {
		m_CharacterSet = value;
	}

	public Integer getWidth() {
		return m_Width;
	}

	public void setWidth(Integer value) {
		m_Width = value;
	}
	/**
	 * Tag and attribute names shared with QRCodeSAX and QRCodeSAXOut, so reader and writer use the
	 * same names.
	 */
	final static String QRCODE = "type-barcode-qrcode";
	final static String ERROR_CORRECTION_LEVEL = "error-correction-level";
	final static String CHARACTER_SET = "character-set";
	final static String WIDTH = "width";
	protected String m_ErrorCorrectionLevel;
	protected String m_CharacterSet;
	protected Integer m_Width;

	public QRCode deepCopy() {
		QRCode copy = new QRCode();
		copyInto(copy);
		return copy;
	}

	/**
	 * Copies the base fields first, then this class's own.
	 */
	protected void copyInto(QRCode copy) {
		super.copyInto(copy);
		copy.m_ErrorCorrectionLevel = m_ErrorCorrectionLevel;
		copy.m_CharacterSet = m_CharacterSet;
		copy.m_Width = m_Width;
	}
}
