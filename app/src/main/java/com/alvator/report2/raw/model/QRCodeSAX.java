/*
 * Reads a QR code element into a QRCode during SAX parsing. It handles the element's three own
 * attributes and leaves the rest to BarcodeBasicSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public
class QRCodeSAX extends BarcodeBasicSAX {

	public QRCodeSAX() {
		this(QRCode.QRCODE);
	}

	public QRCodeSAX(String tag) {
		m_Tag = tag;
		setQRCode(new QRCode());
	}

	public String getTag() {
		return m_Tag;
	}

	public Object getObject() {
		return m_QRCode;
	}

	/**
	 * Also hands the object to the base delegate, so both fill the same QRCode.
	 */
	protected void setQRCode(QRCode qRCode) {
		m_QRCode = qRCode;
		setBarcodeBasic(qRCode);
	}

	protected void doStart(String tag, Attributes ats) {
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(ats);
		else
			super.doStart(tag, ats);
	}

	protected void initAttributes(Attributes ats) {
		m_QRCode.setErrorCorrectionLevel(ats.getValue(QRCode.ERROR_CORRECTION_LEVEL));
		m_QRCode.setCharacterSet(ats.getValue(QRCode.CHARACTER_SET));
		// Width must be a plain integer: "100" gives 100, while "100pt" throws
		// NumberFormatException. A missing attribute leaves the width null.
		String val = ats.getValue(QRCode.WIDTH);
		if (val != null) {
			m_QRCode.setWidth(Integer.valueOf(val));
		}
		super.initAttributes(ats);
	}

	protected void doEnd(String tag) {
		super.doEnd(tag);
	}

	private String m_Tag;
	protected QRCode m_QRCode;
}
