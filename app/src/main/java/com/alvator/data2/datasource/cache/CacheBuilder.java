/*
 * Writes a cache file while relaying a parent source's data to a downstream listener. The
 * constructor starts the parent's push with this builder as listener. Each callback appends a
 * block made of a two-char tag, an int payload length and the payload, then forwards the event.
 * The file holds two version bytes, a schema block 'A' and an empty start block 'B', then 'S', 'R'
 * and 'E' blocks, and an empty end block 'X'. After a write error the output is closed and nulled,
 * so later events only reach the listener.
 */
package com.alvator.data2.datasource.cache;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataAttribute;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CacheBuilder 
	implements IDataSource, DataListener2
{
	public CacheBuilder(
		CachedDataSource source,
		File file, 
		PushContext ctx, 
		DataListener dataListener)
	{
		m_File = file;
		m_Log.info("Building cache " + m_File.getAbsolutePath());
		
		m_Source = source;
		m_Listener = dataListener;
		// The fields above must be set before this call, because the push delivers callbacks that
		// write to m_File's stream and forward to m_Listener.
		m_Source.getParent().pushTo (ctx, this);
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.arch.IAdaptable#getAdapter(java.lang.Class)
	 */
	public <T> T getAdapter (Class<T> cAdapter)
	{
		// Answers IDataSource with the builder itself; other adapter types come from the cached
		// source.
		if (cAdapter == IDataSource.class) {
			return cAdapter.cast (this);
		}
		return m_Source.getAdapter (cAdapter);
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getName()
	 */
	public String getName ()
	{
		return m_Source.getName ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getDescription()
	 */
	public String getDescription ()
	{
		return m_Source.getDescription ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getType()
	 */
	public String getType ()
	{
		return m_Source.getType ();
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getParameters()
	 */
	public List<Parameter> getParameters ()
	{
		return m_Source.getParameters ();
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#getSchema()
	 */
	public DataSchema getSchema ()
	{
		// Null until startData has run, since the schema is taken from the source that starts the
		// data.
		return m_Schema;
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.IDataSource#pushTo(
	 *    com.alvator.data2.PushContext, 
	 *    com.alvator.data2.DataListener
	 * )
	 */
	public void pushTo (
		PushContext context, DataListener listener)
	{
		// A builder only receives data; it is never a source that can be pushed from.
		throw new IllegalStateException ("CacheBuilder.pushTo");
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.DataListener2#startData(
	 *    com.alvator.data2.IDataSource
	 * )
	 */
	public void startData (IDataSource ds)
	{
		// Column types are cached so processRecord can encode value i by type i without asking the
		// schema per value. If the file can't be opened, m_Output stays null and the builder only
		// forwards events.
		m_RecordCount = 0;
		m_Schema = ds.getSchema ();
		m_Types = new DataType[m_Schema.getColumnCount ()];
		for (int i = 0; i < m_Types.length; i++) {
			m_Types[i] = m_Schema.getColumnType (i);
		}

		try {
			FileOutputStream fos = new FileOutputStream (m_File);
			BufferedOutputStream bos = new BufferedOutputStream (fos);
			m_Output = new DataOutputStream (bos);
			
			writeVersion (m_Output);
			writeSchema (m_Schema);

			// The start block carries an empty payload: tag 'M''B' followed by length 0.
			m_Output.writeChar ('M');
			m_Output.writeChar ('B');
			m_Output.writeInt (0);
		} catch (IOException e) {
			m_Log.error ("Cannot initialize cache " + e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.DataListener2#startGroup(
	 *    com.alvator.data2.DataGroup
	 * )
	 */
	public void startGroup (DataGroup group)
	{
		if (m_Output != null) {
			try {
				int level = group.getLevel ();
				String name = group.getName ();
				
				m_Output.writeChar ('M');
				m_Output.writeChar ('S');
				
				// The payload is built in memory first so its byte length can be written before
				// it. For level 1 and name "Q1" it is 4 bytes of int plus 2+2 bytes of UTF, 8 in
				// all, making a 16-byte block with the tag and length.
				ByteArrayOutputStream bbos = 
					new ByteArrayOutputStream ();
				DataOutputStream bdos = 
					new DataOutputStream (bbos);
				bdos.writeInt (level);
				bdos.writeUTF (name);
				
				m_Output.writeInt (bbos.size ());
				m_Output.write (bbos.toByteArray ());
			} catch (IOException e) {
				m_Log.error ("Error writing startGroup: " + e, e);
				closeOutput ();
			}
		}
		
		// A group started after the listener stopped is neither forwarded nor recorded, so its
		// endGroup is later withheld.
		if (!m_ListenerStopped) {
			if (m_Listener != null) {
				m_Listener.startGroup (group);
			}
			
			// If the listener previously received the
			// startGroup, we need to eventually send
			// the matching endGroup.  If not, we should
			// ignore the endGroup event.
			
			m_SentGroups.add (group);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.DataListener#processRecord(
	 *    com.alvator.data2.DataRecord
	 * )
	 */
	public boolean processRecord (DataRecord rec)
	{
		// Counts every record pushed, including those written after the listener stopped or after
		// a write failure.
		m_RecordCount ++;
		
		if (m_Output != null) {
			try {
				m_Output.writeChar ('M');
				m_Output.writeChar ('R');
				
				ByteArrayOutputStream bos = 
					new ByteArrayOutputStream ();
				
				Object[] aData = rec.getData ();
				// Values are expected to line up with the schema columns, since value i is encoded
				// with m_Types[i].
				for (int i = 0; i < aData.length; i++) {				
					write (bos, aData[i], m_Types[i]);
				}
				
				m_Output.writeInt (bos.size ());
				m_Output.write (bos.toByteArray ());
			} catch (IOException e) {
				m_Log.error ("Error writing record: " + e, e);
				closeOutput ();
			}
		}
		
		if (m_Listener != null) {
			if (!m_ListenerStopped) {
				// Once the listener returns false it stays stopped for the rest of this builder's
				// life; no record after that reaches it.
				m_ListenerStopped = !m_Listener.processRecord (rec);
			}
		}
		// Always asks for more, so the cache file is completed even when the downstream listener
		// has stopped.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.DataListener2#endGroup(
	 *    com.alvator.data2.DataGroup
	 * )
	 */
	public void endGroup (DataGroup group)
	{
		if (m_Output != null) {
			int level = group.getLevel ();
			String name = group.getName ();
			
			try {
				m_Output.writeChar ('M');
				m_Output.writeChar ('E');
				
				ByteArrayOutputStream bbos = 
					new ByteArrayOutputStream ();
				DataOutputStream bdos = 
					new DataOutputStream (bbos);
				bdos.writeInt (level);
				bdos.writeUTF (name);
				
				m_Output.writeInt (bbos.size ());
				m_Output.write (bbos.toByteArray ());
			} catch (IOException e) {
				m_Log.error ("Error writing startGroup: " + e, e);
				closeOutput ();
			}
		}
		
		// Forwards while the listener is active, or for a group whose start it received. For
		// example, if the listener stops inside group G, G's end is still sent, but a group H
		// begun afterwards is skipped.
		if (!m_ListenerStopped || 
			m_SentGroups.contains (group)) {
			if (m_Listener != null) {
				m_Listener.endGroup (group);
			}
			m_SentGroups.remove (group);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alvator.data2.DataListener2#endData(
	 *    com.alvator.data2.IDataSource
	 * )
	 */
	public void endData (IDataSource ds)
	{
		// The end block is tag 'M''X' with length 0; the finally clause closes the stream even if
		// writing the marker fails.
		if (m_Output != null) {
			try {
				m_Output.writeChar ('M');
				m_Output.writeChar ('X');
				m_Output.writeInt (0);
				
				// The stream is closed whether or not the end marker is written.
			} catch (IOException e) {
				m_Log.error ("Error closing cache file " + e, e);
			} finally {
				closeOutput ();
			}
		}
		
		if (m_Listener != null) {
			// The listener is told the data came from this builder, not from the parent.
			m_Listener.endData (this);
		}
	}

	public int getRecordCount ()
	{
		return m_RecordCount;
	}

	/**
	 * Nulling m_Output makes every later callback skip writing; callers call it only while
	 * m_Output is non-null.
	 */
	private void closeOutput ()
	{
		try {
			m_Output.close ();
		} catch (IOException e) {
			m_Log.error ("Error closing cache file " + e, e);
		}
		m_Output = null;
	}

	/**
	 * Encodes one value as 'N' for null, or as 'D' followed by a typed field. Booleans, longs and
	 * doubles are written in binary and strings in modified UTF. Other types are formatted to text
	 * by the schema. On a value of the wrong class a zero, false or empty field of the same shape
	 * is written, so the record stays readable. For example, the String "5" in a LONG column gives
	 * 'D' then an 8-byte 0.
	 */
	protected void write(
		OutputStream os, Object value, DataType type)
	throws IOException
	{
		DataOutputStream dos = new DataOutputStream (os);
		if (value == null) {
			dos.writeChar ('N');
		}
		else {
			dos.writeChar ('D');
			try {
				switch (type.getTypeId ()) {
				case DataType.BOOLEAN_ID:
					dos.writeBoolean (((Boolean) value).equals (
						Boolean.TRUE));
					break;
				case DataType.LONG_ID:
					dos.writeLong (
						((Number) value).longValue ());
					break;
				case DataType.DOUBLE_ID:
					dos.writeDouble (
						((Number) value).doubleValue ());
					break;
				case DataType.STRING_ID:
					dos.writeUTF ((String) value);
					break;
				default:
					dos.writeUTF(m_Schema.format (
						type, value));
				}
			} catch (ClassCastException e) {
				m_Log.error ("Can't convert a " +
					value.getClass ().getName () + 
					" to " +
					type.getTypeName ());
				switch (type.getTypeId ()) {
				case DataType.BOOLEAN_ID:
					dos.writeBoolean (false);
					break;
				case DataType.LONG_ID:
					dos.writeLong (0);
					break;
				case DataType.DOUBLE_ID:
					dos.writeDouble (0);
					break;
				case DataType.STRING_ID:
					dos.writeUTF ("");
					break;
				default:
					dos.writeUTF ("");
				}
			}
		}
	}

	protected void writeVersion (
		DataOutputStream dos)
	throws IOException
	{
		dos.writeByte (3); // major
		dos.writeByte (0); // minor
	}

	/**
	 * The schema payload holds the case-sensitivity flag and the date, time and timestamp formats.
	 * It then holds the column count, and per column a one-byte type id, the name, an attribute
	 * count and each attribute's memento.
	 */
	protected void writeSchema (
		DataSchema schema) 
	throws IOException
	{
		m_Output.writeChar ('M');
		m_Output.writeChar ('A');

		ByteArrayOutputStream bbos = 
			new ByteArrayOutputStream ();
		DataOutputStream bdos = new DataOutputStream (bbos);
		
		bdos.writeBoolean (m_Schema.isCaseSensitive ());
		bdos.writeUTF (schema.getDateFormat ());
		bdos.writeUTF (schema.getTimeFormat ());
		bdos.writeUTF (schema.getTimestampFormat ());

		int nColumns = schema.getColumnCount ();
		bdos.writeInt (nColumns);
		for (int iCol = 0; iCol < nColumns; iCol++) {
			bdos.writeByte (
				(byte) schema.getColumnType (iCol).getTypeId ());
			bdos.writeUTF (schema.getColumnName (iCol));
			
			List<DataAttribute> colAtts = 
				schema.getAttributes (iCol).getAttributes ();
			bdos.writeInt (colAtts.size ());
			for(DataAttribute att : colAtts) {
				bdos.writeUTF(att.getMemento ());
			}
		}

		m_Output.writeInt (bbos.size ());
		m_Output.write (bbos.toByteArray ());
	}


	private CachedDataSource m_Source;

	private File m_File;
	
	private DataSchema m_Schema;
	private DataType[] m_Types;

	/**
	 * Groups whose startGroup reached the listener; membership depends on DataGroup's equals and
	 * hashCode.
	 */
	private Set<DataGroup> m_SentGroups = new HashSet<DataGroup> ();
	private DataOutputStream m_Output;
	private DataListener m_Listener;
	private boolean m_ListenerStopped;
	private int m_RecordCount;
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger (CacheBuilder.class);
}
