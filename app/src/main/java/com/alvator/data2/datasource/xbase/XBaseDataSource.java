/*
 * Reads records from a DBF (xBase) file at a URL and pushes them to a listener, shaped by a schema
 * set from outside. The setters mark the source dirty only when a value actually changes. pushTo
 * substitutes context parameters into the URL, opens it, and maps each DBF field's type code to a
 * DataType. For each record it trims string values and narrows every non-null value to the
 * schema's column type before sending it, stopping early if the listener returns false. The stream
 * is closed on every path, and failures surface as a RuntimeException naming the URL.
 */
package com.alvator.data2.datasource.xbase;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.util.FileUtil;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class XBaseDataSource extends FileBasedDataSource
{
	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public String getDescription()
	{
		return m_Description;
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}

	public String getURL()
	{
		return m_URL;
	}

	public void setName (String value)
	{
		// changed compares old and new values, so setting the same value again leaves the dirty
		// flag alone.
		if (changed(m_Name, value))
		{
			m_Name = value;
			setDirty(true);
		}
	}

	public void setDescription (String value)
	{
		if (changed(m_Description, value))
		{
			m_Description = value;
			setDirty(true);
		}
	}

	public void setURL (String value)
	{
		if (changed(m_URL, value))
		{
			m_URL = value;
			setDirty(true);
		}
	}

	public void setSchema (DataSchema value)
	{
		if (changed(m_Schema, value))
		{
			m_Schema = value;
			setDirty(true);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * 
	 * The parameters used by this datasource are the parameters used
	 * in the URL field
	 */
	@Override
	public List<Parameter> getParameters()
	{
		ArgumentMap argumentMap = new ArgumentMap();
		// Only the URL is scanned, so parameters are those referenced in the file location.
		argumentMap.extractParameters(m_URL);
		return argumentMap.getParameters();
	}

	@Override
	public DataSchema getSchema()
	{
		return m_Schema;
	}
	
	public void inferSchema() throws IOException
	{
		throw new RuntimeException("Not supported");
	}
	
	/*
	 *  Map a DBF field type code to a data type
	 */
	public static DataType getDataType (byte code)
	{
		// DBF field codes map as follows: character and memo fields become strings, numeric and
		// float fields become doubles, D becomes a date and L a boolean; any other code becomes
		// UNKNOWN.
		switch (code)
		{
			case 'C':	return DataType.STRING;
			case 'D':	return DataType.DATE;
			case 'F':	return DataType.DOUBLE;
			case 'L':	return DataType.BOOLEAN;
			case 'M':	return DataType.STRING;
			case 'N':	return DataType.DOUBLE;
			default:	return DataType.UNKNOWN;
		}
	}

	@Override
	public void pushTo (PushContext context, DataListener listener)
	{
		InputStream inputStream = null;
	
		// The substituted URL is used both to open the file and in the error message if reading
		// fails.
		String url = context.substitute(m_URL);
		
		try
		{
			inputStream = URLLoader.getInputStream(url);
			
			DBFReader reader = new DBFReader (inputStream);
			
			int fieldCount = reader.getFieldCount();

			// These types come from the file's own field codes rather than the schema, and are
			// used only to decide which values to trim.
			DataType[] dataTypes = new DataType[fieldCount];
			
			for (int i = 0; i < fieldCount; i++)
			{
				DBFField field = reader.getField(i);
				
				dataTypes[i] = getDataType(field.getDataType());
			}
			
			int recordCount = reader.getRecordCount();
			
	        // startData is sent only after the header has been read, so a failure opening the file
	        // or reading its fields produces neither startData nor endData.
	        listener.startData (this);
			
			try
			{
				for (int i = 0; i < recordCount; i++)
				{
					Object [] values = reader.nextRecord();
			
					// The schema is indexed by the file's field position j, so its columns are
					// expected to follow the file's field order and to be at least as many.
					for (int j = 0; j < values.length; j++)
					{
						if (values [j] != null)
						{
							// A STRING_ID column is taken to hold strings here; the value is then
							// cast to String and trimmed of field padding.
							if (DataType.STRING_ID == dataTypes [j].getTypeId ())
							{
								values[j] = ((String)values[j]).trim();
							}
							
							// Now we have found the value, transform to suit spec
							DataType columnType = m_Schema.getColumnType(j);
							
							// narrow converts the value to the type the schema declares at
							// position j, which may differ from the type implied by the DBF field
							// code.
							values[j] = m_Schema.narrow(columnType, values[j]);
						}
					}
			
					DataRecord record = new DataRecord (m_Schema, values);
					
					// A false return stops reading the remaining records; endData is still sent by
					// the finally block.
					if (!listener.processRecord (record)) break;
				}
			}
			catch (Exception e)
			{
				// Errors while reading records are logged and rethrown; endData is still sent,
				// but the push then fails with an error rather than looking complete.
				m_Log.debug("Exception:" +e);
				throw e;
			}
			finally
			{
		        listener.endData (this);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one thrown by the listener, is rethrown with the URL; only
			// the exception's text is kept, not the exception itself.
			throw new RuntimeException("Error reading XBase file " + url + " : " + e);
		}
		finally
		{
			// The stream is closed whether reading finished, stopped early or failed.
			FileUtil.close(inputStream);
		}
	}

	public XBaseDataSource ()
	{
		// The default source has an empty name and an empty schema until they are set.
		this("", new DataSchema());
	}
	
	public XBaseDataSource (String name, DataSchema schema)
	{
		m_Name = name;
		m_Schema = schema;
	}
	
	private String m_Name;
	private String m_Description;
	private DataSchema m_Schema;
	private String m_URL;
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(XBaseDataSource.class);
	
	public static final String TYPE = "XBase";
}
