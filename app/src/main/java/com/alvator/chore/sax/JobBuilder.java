/*
 * Builds a Job from an XML job file by running a SAX parse with a JobSAX handler over the file's
 * stream and then calling loaded() on the result. The instance method logs the file name and
 * delegates to the static stream method.
 */
package com.alvator.chore.sax;

import ambience.etl.chore.ChoreFileObject;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.chore.model.Job;
import com.alvator.chore.model.JobSAX;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Elixir implementation of IJobBuilder. Builds jobs from XML job files.
 * 
 */

public class JobBuilder implements IJobBuilder {

	/**
	 * Read a job from given source.
	 */

	@Override
	public Job build(ChoreFileObject fileObject) throws IOException {
		m_Log.debug("readJob(" + fileObject.getName() + ")");
		return build(fileObject.getInputStream());
	}

	/**
	 * Read Job given InputStream.
	 */

	public static Job build(InputStream inputStream) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both external general and parameter entities are switched off on the factory before
			// the parser is created, so the parser inherits the settings.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			JobSAX saxHandler = new JobSAX();
			try {
				parser.parse(inputStream, saxHandler);
			} finally {
				// The stream is closed here even when parsing throws, so callers must not expect
				// it to stay open.
				inputStream.close();
			}
			Job job = (Job) saxHandler.getObject();
			// loaded() runs only after a complete parse; a parse failure never reaches it.
			job.loaded();
			return job;
		} catch (ParserConfigurationException e) {
			m_Log.error("readJob: " + e, e);
			throw new IOException(e.toString());
		} catch (SAXException e) {
			m_Log.error("readJob: " + e, e);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Logger.
	 */

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JobBuilder.class);
	
}
