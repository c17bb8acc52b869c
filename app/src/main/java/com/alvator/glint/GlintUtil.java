/*
 * Opens an IEye reader over a stream or a file.
 */
package com.alvator.glint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GlintUtil
{
	private GlintUtil()
	{
	}

	public static IEye read(InputStream in) throws IOException
	{
		return new EyeReader(in);
	}

	public static IEye read(File file) throws IOException
	{
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return new EyeReader(fis);
		} finally {
			// The file is closed as soon as the EyeReader constructor returns.
			if (fis != null) {
				fis.close();
			}
		}
	}
}
