package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.SAXDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Static registry from the tag names of job files to their model classes; reader and writer class
 * names are the model class name plus "SAX" or "SAXOut".
 */
public class BeanMap {
	/**
	 * Returns null (and logs) when the tag is not registered or its reader can't be made.
	 */
	public static SAXDelegate getSAXDelegate(String tagName) {
		String className = m_SAX.get(tagName);
		if (className == null) {
			m_Log.error("No SAXDelegate for " + tagName);
			return null;
		}
		try {
			Class<?> c = Class.forName(className + "SAX", true, BeanMap.class.getClassLoader());
			return (SAXDelegate) c.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			m_Log.error("Error loading SAXDelegate for " + tagName, ex);
			return null;
		}
	}

	/**
	 * The writer of the bean's own class, else the one registered for its tag; null (and logged)
	 * when there is none.
	 */
	public static IBeanSAXOut getSAXOutputter(IBean bean) {
		IBeanSAXOut out = newOutputter(bean.getClass().getName());
		if (out == null) {
			String className = m_SAX.get(bean.getTagName());
			if (className != null)
				out = newOutputter(className);
			if (out == null)
				m_Log.error("No SAXOut for " + bean.getTagName());
		}
		return out;
	}

	private static IBeanSAXOut newOutputter(String className) {
		try {
			Class<?> c = Class.forName(className + "SAXOut", true, BeanMap.class.getClassLoader());
			return (IBeanSAXOut) c.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A later add with the same tag replaces the earlier class name.
	 */
	public static void add(String tagName, String className) {
		m_SAX.put(tagName, className);
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BeanMap.class);

	private static final Map<String, String> m_SAX = new HashMap<String, String>();

	static {
		String p = "com.alvator.chore.model.";
		add("action", p + "Action");
		add("ant", p + "Ant");
		add("ant-file", p + "AntFile");
		add("attachment", p + "Attachment");
		add("call-job", p + "CallJob");
		add("command", p + "Command");
		add("cron-expression", p + "CronExpression");
		add("data-loop", p + "DataLoop");
		add("datasource", p + "DataSource");
		add("echo", p + "Echo");
		add("file-criteria", p + "FileCriteria");
		add("file-loop", p + "FileLoop");
		add("generate-data", p + "GenerateData");
		add("holder", p + "Holder");
		add("job", p + "Job");
		add("job-ref", p + "JobRef");
		add("loop", p + "Loop");
		add("metadata", p + "Metadata");
		add("notes", p + "Notes");
		add("on-failure", p + "OnFailure");
		add("parallel", p + "Parallel");
		add("param", p + "Parameter");
		add("render-report", p + "RenderReport");
		add("report", p + "Report");
		add("script", p + "Script");
		add("security", p + "Security");
		add("send-mail", p + "SendMail");
		add("target", p + "Target");
		add("xml", p + "XML");
	}
}
