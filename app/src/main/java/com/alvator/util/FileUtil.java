package com.alvator.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;

/**
 * File and stream helpers.
 */
public class FileUtil
{
	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable c)
	{
		if (c == null) return;
		try
		{
			c.close();
		}
		catch (IOException ex)
		{
			// nothing more to do with a stream that will not close
		}
	}

	/**
	 * The file's URL as text, for use as a system id.
	 */
	public static String asURL(File file)
	{
		try
		{
			return file.getAbsoluteFile().toURI().toURL().toString();
		}
		catch (MalformedURLException ex)
		{
			return file.getAbsolutePath();
		}
	}

	public static byte[] loadBytes(File file) throws IOException
	{
		try (InputStream is = new FileInputStream(file))
		{
			return loadBytes(is);
		}
	}

	public static byte[] loadBytes(InputStream is) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyStream(is, bos, false);
		return bos.toByteArray();
	}

	public static void copyStream(InputStream in, OutputStream out, boolean close) throws IOException
	{
		try
		{
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.flush();
		}
		finally
		{
			if (close)
			{
				close(in);
				close(out);
			}
		}
	}

	public static void copyStream(Reader in, Writer out, boolean close) throws IOException
	{
		try
		{
			char[] buf = new char[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.flush();
		}
		finally
		{
			if (close)
			{
				close(in);
				close(out);
			}
		}
	}

	/**
	 * The same file with its extension replaced by (or given) ext, e.g. "a/b.shp" and ".dbf" give "a/b.dbf".
	 */
	public static File setExtension(File file, String ext)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		return new File(file.getParentFile(), base + ext);
	}

	/**
	 * The path with the extension of its last segment replaced by (or given) ext, e.g.
	 * "repository:a/b.shp" and ".dbf" give "repository:a/b.dbf".
	 */
	public static String setExtension(String path, String ext)
	{
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(':'));
		int dot = path.lastIndexOf('.');
		String base = dot > slash ? path.substring(0, dot) : path;
		return base + ext;
	}
}
