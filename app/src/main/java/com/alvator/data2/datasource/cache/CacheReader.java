/*
 * Replays a cache file to a DataListener entirely inside the constructor: it opens the file as a
 * DataInputStream and loops over entries, each an 'M' char followed by an id char. 'B' calls
 * startData, 'S' and 'E' carry an int and a UTF name and call startGroup and endGroup, 'R' holds
 * one record, and 'X' calls endData and stops. Records are decoded column by column with readData,
 * using the column types taken from the source's schema. After the listener rejects a record,
 * m_SkipRecords, m_GroupLevel and m_SkippedStartGroups let reading go on, so groups already open
 * still get their endGroup.
 */
package com.alvator.data2.datasource.cache;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataException;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CacheReader
{



	// LIFECYCLE

	public CacheReader(CachedDataSource source, File file, DataListener listener) throws DataException, IOException
	{
		m_File = file;
		m_Log.info("CacheReader pushing from " + m_File.getAbsolutePath());
		m_Source = source;
		m_Schema = m_Source.getSchema();
		int columnCount = m_Schema.getColumnCount();
		// One array and one DataRecord wrapping it are reused; each 'R' entry overwrites the array
		// in place before processRecord is called.
		Object[] data = new Object[columnCount];
		DataRecord rec = new DataRecord(m_Schema, data);
		DataType[] types = new DataType[data.length];
		for (int a = 0; a < types.length; a++)
			types[a] = m_Schema.getColumnType(a);

		DataInputStream in = new DataInputStream(new FileInputStream(m_File));
		try
		{
		while (true)
		{
			char marker = in.readChar(); // M for marker
			char id = in.readChar();
			if (marker != 'M')
				throw new IOException("Sync exception got marker: " + marker);
			switch (id)
			{
				case 'X':
					listener.endData(m_Source);
					in.close();
					return;

				case 'B':
					listener.startData(m_Source);
					break;

				case 'S':
					m_GroupLevel++;
					int lid = in.readInt();
					String name = in.readUTF();
					if ( ! m_SkipRecords)
					{
						DataGroup dataGroup = new DataGroup(lid, name);
						listener.startGroup(dataGroup);
					}
					else
						m_SkippedStartGroups++;
					break;

				case 'E':
					m_GroupLevel--;
					int did = in.readInt();
					String dataName = in.readUTF();
					// While skipping, the ends of groups opened after the rejection are swallowed
					// by counting m_SkippedStartGroups down; once it is zero the end belongs to a
					// group opened earlier and is delivered. Example: rejection inside group 1,
					// then S2, E2, E1: S2 counts 1, E2 drops it to 0, and E1 reaches endGroup.
					if ( ! m_SkipRecords || (m_SkippedStartGroups == 0))
						listener.endGroup(new DataGroup(did, dataName));
					else
						m_SkippedStartGroups--;
					break;

				case 'R':
					// The int ahead of the values is the byte length of the record body, which
					// lets skipBytes jump over it once skipping has begun.
					int skip = in.readInt();
					if ( ! m_SkipRecords)
					{
						for (int a = 0; a < data.length; a++)
						{
							char flag = in.readChar();
							if (flag == 'N')
								data[a] = null;
							else if (flag == 'D')
								data[a] = readData(in, types[a]);
							else
								throw new IOException("Unknown data identifier: " + flag);
						}
						if ( ! listener.processRecord(rec))
						{
							m_SkipRecords = true;
							// At the top level there is no open group left to close, so reading
							// stops at once with endData.
							if (m_GroupLevel == 0)
							{
								listener.endData(m_Source);
								in.close();
								return;
							}
						}
					}
					else
						in.skipBytes(skip);
					break;

				default:
					throw new IOException("Unknown identifier: " + id);
			}
		}
		}
		finally
		{
			in.close();
		}
	}



	// Helpers

	protected Object readData(DataInputStream in, DataType type) throws DataException, IOException
	{
		switch (type.getTypeId())
		{
			// Booleans, doubles, longs and strings have native encodings; every other type is stored
			// as a UTF string and parsed by the schema.
			case DataType.BOOLEAN_ID:
				return (in.readBoolean()) ? Boolean.TRUE : Boolean.FALSE;

			case DataType.DOUBLE_ID:
				return new Double(in.readDouble());

			case DataType.LONG_ID:
				return new Long(in.readLong());

			case DataType.STRING_ID:
				return in.readUTF();

			default:
				return m_Schema.parse(type, in.readUTF());
		}
	}



	// Fields

	private DataSchema m_Schema;

	private CachedDataSource m_Source;
	private File m_File;
	private int m_GroupLevel, m_SkippedStartGroups;
	private boolean m_SkipRecords;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CacheReader.class);

}
