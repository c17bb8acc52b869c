package com.alvator.report2.raw;

import com.alvator.report2.raw.model.Metadata;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.repository.RMLFileObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading and copying raw reports; VERSION is the RML version this program writes (older files
 * are migrated on reading).
 */
public final class RMLUtil {
	private RMLUtil() {
	}

	public static int VERSION() {
		return 2;
	}

	public static RawReport readRML(InputStream in) throws IOException {
		return RMLSAXUtil.readRML(in);
	}

	/**
	 * Reads a report of the repository; its metadata is given the file's path as location, so
	 * relative references resolve from there. Null for a null file.
	 */
	public static RawReport readRML(RMLFileObject file) throws IOException {
		if (file == null) {
			return null;
		}
		InputStream in = file.getInputStream();
		try {
			RawReport report = RMLSAXUtil.readRML(in);
			Metadata metadata = report.getMetadata();
			if (metadata == null) {
				metadata = new Metadata();
				metadata.setVersion(VERSION());
				report.setMetadata(metadata);
			}
			metadata.setLocation(file.getPathString());
			return report;
		} finally {
			in.close();
		}
	}

	/** A copy sharing nothing changeable with the report. */
	public static RawReport deepCopy(RawReport report) {
		return report == null ? null : report.deepCopy();
	}
}
