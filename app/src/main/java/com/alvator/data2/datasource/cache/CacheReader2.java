/*
 * Reads a memory-mapped cache file of major version 1 or 2 and pushes its contents to a
 * DataListener. The constructor maps the whole file read-only, checks the version bytes and
 * decodes the schema header, which leaves the buffer positioned at the first entry. pushTo then
 * consumes the remaining entries from that position with the same 'M'-marker layout and skipping
 * rules as CacheReader. close releases the mapping, the channel and the file; if the header can't
 * be read, the constructor calls close before the exception propagates.
 */
package com.alvator.data2.datasource.cache;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataAttribute;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataException;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

// Reads cache files of major version 1 and 2.
// Only version 2 cache files carry column attributes.

public class CacheReader2
{

	// LIFECYCLE

	// Maps the file into a ByteBuffer and reads the version
	// and schema from its header.

	public CacheReader2(CachedDataSource source, File file) throws DataException, IOException
	{
		m_File = file;
		m_Log.info("CacheReader pushing from " + m_File.getAbsolutePath());

		m_RAFile = new RandomAccessFile(m_File, "r");
		boolean opened = false;
		try
		{
		m_FileChannel = m_RAFile.getChannel();
		m_ByteBuffer = m_FileChannel.map(FileChannel.MapMode.READ_ONLY, 0, m_FileChannel.size());

		// readVersion has to run first, because readSchema reads per-column attributes only when
		// m_MajorVersion is above 1.
		readVersion();
		m_Schema = readSchema(m_ByteBuffer);
		m_Source = source;
		opened = true;
		}
		finally
		{
			if (!opened)
			{
				try
				{
					close();
				}
				catch (IOException e)
				{
					// the original exception is the one reported
				}
			}
		}
	}



	// PUBLIC METHODS

	public DataSchema getSchema()
	{
		return m_Schema;
	}

	public void close() throws IOException
	{
		// m_RAFile serves as the open flag and is nulled below, so a second call does nothing.
		if (m_RAFile != null)
		{
			clean(m_ByteBuffer);
			m_FileChannel.close();
			m_RAFile.close();
			m_ByteBuffer = null;
			m_FileChannel = null;
			m_RAFile = null;
		}
	}

	// Releases the mapping of a direct buffer through its cleaner
	public static void clean(final Object buffer)
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedAction(){
				@Override
				public Object run()
				{
					try
					{
						// Looks up a public no-argument cleaner() on the buffer's runtime class
						// and invokes clean() on its result; any failure, including a null buffer,
						// is printed and swallowed, so close still goes on to close the channel
						// and the file.
						Method getCleanerMethod = buffer.getClass().getMethod("cleaner");
						getCleanerMethod.setAccessible(true);
						Object cleaner = getCleanerMethod.invoke(buffer);
						Method cleanMethod = cleaner.getClass().getMethod("clean");
						cleanMethod.invoke(cleaner);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads from the buffer's current position, which the constructor leaves just after the
	 * schema; the group and skip counters are fields and are not reset between calls.
	 */
	public void pushTo(PushContext context, DataListener listener) throws DataException, IOException
	{

		int columnCount = m_Schema.getColumnCount();
		DataType[] types = new DataType[columnCount];
		for (int Ix = 0; Ix < types.length; Ix++)
			types[Ix] = m_Schema.getColumnType(Ix);

			try
				{
			while (true)
			{
		char marker = m_ByteBuffer.getChar(); // M for marker
		char id = m_ByteBuffer.getChar();

		if (marker != 'M')
			throw new IOException("Sync exception got marker: " + marker);

		switch (id)
		{
			// 'B' is consumed without calling startData, because CachedDataSource calls startData
			// itself before it reads.
			case 'B':
				break;

			case 'S':           // process start group
				m_GroupLevel++;
				int lid = m_ByteBuffer.getInt();
				String name = UTF8.read(m_ByteBuffer);
				if (!m_SkipRecords)
				{

					DataGroup dataGroup = new DataGroup(lid, name);
					listener.startGroup(dataGroup);
				}
				else
					m_SkippedStartGroups++;
				break;

			case 'E':           // process end group
				m_GroupLevel--;
				int did = m_ByteBuffer.getInt();
				String dataName = UTF8.read(m_ByteBuffer);
				if (!m_SkipRecords || (m_SkippedStartGroups == 0))
				{
					listener.endGroup(new DataGroup(did, dataName));
				}
				else
					m_SkippedStartGroups--;
				break;

			case 'R':           // process record
				int skip = m_ByteBuffer.getInt();
				if (!m_SkipRecords)
				{
					// Unlike CacheReader, each record gets a fresh array and DataRecord, so
					// earlier records are not overwritten.
					Object[] data = new Object[columnCount];

					for (int a = 0; a < columnCount; a++)
					{
						char flag = m_ByteBuffer.getChar();
						if (flag == 'N')
							data[a] = null;
						else if (flag == 'D')
							data[a] = readData(types[a]);
						else
							throw new IOException("Unknown data identifier: " + flag);
					}

					// context.throb() runs once for each decoded record and not for skipped ones.
					context.throb();
					if (!listener.processRecord(new DataRecord(m_Schema, data)))
					{

						m_SkipRecords = true;
						if (m_GroupLevel == 0)
						{
							listener.endData(m_Source);
							return;
						}
					}
				}
				else
				{
					// The length prefix lets a skipped record be passed over by moving the
					// position, without decoding it.
					m_ByteBuffer.position(m_ByteBuffer.position() + skip);
				}
				break;

			case 'X':
				listener.endData(m_Source);
				return;

			default:
				throw new IOException("Unknown identifier: " + id);
		}
			}
				}
			catch (BufferUnderflowException e)
				{
			// A truncated or misaligned file runs out of bytes in the middle of an entry, and that
			// surfaces here as a DataException instead of an unchecked exception.
			throw new DataException("Cache BufferUnderflowException: the cache is corrupt.");
				}
	}

	// Note:  may be overridden for other formats
	protected Object readData(DataType type) throws DataException, IOException
	{
		switch (type.getTypeId())
		{
			case DataType.BOOLEAN_ID:
				// A boolean is one byte, and any nonzero value is true.
				return (m_ByteBuffer.get() != 0) ? Boolean.TRUE : Boolean.FALSE;

			case DataType.DOUBLE_ID:
				return new Double(m_ByteBuffer.getDouble());

			case DataType.LONG_ID:
				return new Long(m_ByteBuffer.getLong());

			case DataType.STRING_ID:
				return UTF8.read(m_ByteBuffer);

			default:
				return m_Schema.parse(type, UTF8.read(m_ByteBuffer));
		}
	}

	protected void readVersion() throws IOException
	{
		// The header starts with a major and a minor version byte; only the major is checked, and
		// only 1 and 2 are accepted. Example: bytes 2,7 pass, while 3,0 throws.
		m_MajorVersion = m_ByteBuffer.get();
		byte minor = m_ByteBuffer.get();
		if (m_MajorVersion < 1 || m_MajorVersion > 2) // min = 1, max = 2
			{
			throw new IOException("Invalid cache version: " + m_MajorVersion + ":" + minor);
		}
	}

	protected DataSchema readSchema(MappedByteBuffer bb) throws IOException
	{
		// The schema header is an 'M' char, a case-sensitivity byte, the date, time and timestamp
		// formats as UTF strings and an int column count. Each column then has a type byte and a
		// name, plus, in version 2, an int attribute count and that many UTF attribute strings.
		char marker = bb.getChar();
		if (marker != 'M')
			throw new IOException("Invalid schema marker: " + marker);
		boolean caseSensitive = bb.get() != 0;
		SchemaBuilder builder = new SchemaBuilder(caseSensitive);
		String dateFormat = UTF8.read(bb);
		String timeFormat = UTF8.read(bb);
		String timestampFormat = UTF8.read(bb);
		int a, elements = bb.getInt();
		for (a = 0; a < elements; a++)
		{
			DataType type = DataType.getInstance(bb.get());
			String colName = UTF8.read(bb);

			DataAttributes dataAttributes = new DataAttributes();
			if (m_MajorVersion > 1)
			{
				int count = bb.getInt();
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						DataAttribute dataAttribute = DataAttribute.newDataAttribute(UTF8.read(bb));
						// Attribute strings for which newDataAttribute returns null are read past
						// and dropped.
						if (dataAttribute != null)
							dataAttributes.addAttribute(dataAttribute);
					}
				}
			}
			builder.add(colName, type, dataAttributes);
		}
		DataSchema schema = builder.getSchema();
		schema.setDateFormat(dateFormat);
		schema.setTimeFormat(timeFormat);
		schema.setTimestampFormat(timestampFormat);
		return schema;
	}

	// FIELDS

	private DataSchema m_Schema;

	private CachedDataSource m_Source;
	private File m_File;
	private int m_GroupLevel, m_SkippedStartGroups;
	private boolean m_SkipRecords;
	private RandomAccessFile m_RAFile;
	private FileChannel m_FileChannel;
	private MappedByteBuffer m_ByteBuffer;

	private byte m_MajorVersion;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CacheReader2.class);

}
