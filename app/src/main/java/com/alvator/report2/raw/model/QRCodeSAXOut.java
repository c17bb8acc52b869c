/*
 * Writes a QRCode as one element, adding its own attributes and then the ones BarcodeBasicSAXOut
 * builds. Both output methods build the attributes, open the element, run the child hooks and
 * close the element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class QRCodeSAXOut extends BarcodeBasicSAXOut {

	public String getTagName() {
		return QRCode.QRCODE;
	}

	/**
	 * Because obj is typed QRCode, the QRCode overloads of buildAttributes and of the hooks are
	 * chosen here rather than the base ones.
	 */
	public void output(ISAXOut out, IBean bean) {
		QRCode obj = (QRCode) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);

		out.startElement(bean.getTagName(), att);

		outputChild(out, obj);

		outputChildren(out, obj);

		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag) {
		QRCode obj = (QRCode) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);
		out.startElement(tag, att);
		outputChild(out, obj);

		outputChildren(out, obj);

		out.endElement(tag);
	}

	/**
	 * Own attributes go in first, so they come before the base attributes, and each is written
	 * only when set.
	 */
	public void buildAttributes(QRCode obj, AttributesImpl att) {
		String tmp;
		tmp = obj.getErrorCorrectionLevel();
		if (tmp != null)
			att.addAttribute("", QRCode.ERROR_CORRECTION_LEVEL, QRCode.ERROR_CORRECTION_LEVEL, "CDATA", tmp);

		tmp = obj.getCharacterSet();
		if (tmp != null)
			att.addAttribute("", QRCode.CHARACTER_SET, QRCode.CHARACTER_SET, "CDATA", tmp);
		Integer val = obj.getWidth();
		if (val != null)
			att.addAttribute("", QRCode.WIDTH, QRCode.WIDTH, "CDATA", val.toString());

		super.buildAttributes(obj, att);
	}

	/**
	 * Adds nothing of its own and passes to the base writer.
	 */
	public void outputChild(ISAXOut out, QRCode obj) {
		super.outputChild(out, obj);
	}

	public void outputChildren(ISAXOut out, QRCode obj) {
		super.outputChildren(out, obj);
	}
}
