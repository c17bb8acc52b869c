/*
 * Implements the DataType contract for times of day held as java.util.Date. Values are ordered by
 * instant with null first. Numbers are coerced as epoch milliseconds and text is parsed in
 * HH:mm:ss form. Each value is serialized as a tag byte followed by its millisecond time as an
 * 8-byte long. writeLength, write and read share this 9-byte layout, or 1 byte for null.
 */
package com.alvator.data2.types;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//=====================================================================================================================
//
// TimeDataType - Class for representing/manipulating a time type.
//
//=====================================================================================================================
public class TimeDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TimeDataType.class);

	//==============================================================================
	//
	//	Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------

	@Override
	public int getTypeId ()
	{
		return TIME_ID;
	}

	//------------------------------------------------------------------------------

	@Override
	public String getTypeName ()
	{
		return "Time";
	}

	//------------------------------------------------------------------------------

	@Override
	public boolean isNumeric ()
	{
		return false;
	}

	//------------------------------------------------------------------------------

	@Override
	public Object defaultValue ()
	{
		// Date is mutable, so each call builds its own epoch-zero instance instead of handing out
		// a shared one.
		return new Date(0);
	}

	//------------------------------------------------------------------------------

	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		// Whole instants are compared, so two values with the same clock time but different date
		// parts are not equal.
		final Date date1 = (Date)object1;
		final Date date2 = (Date)object2;
		return date1.compareTo(date2);
	}

	//------------------------------------------------------------------------------

	@Override
	public Date narrow (Object object)
	{
		if (object == null)				return null;
		if (object instanceof Date)		return (Date)object;
		// Numbers are taken as milliseconds since the epoch, truncated by longValue.
		if (object instanceof Number)	return new Date(((Number)object).longValue());
		try {
			final String text = String.valueOf(object);
			// Blank text yields null. Text that fails to parse is logged and falls through to the
			// epoch Date below. Text after a leading HH:mm:ss match is ignored by
			// DateFormat.parse.
			if (text.trim().length() == 0) return null;
			// SimpleDateFormat is not thread-safe
			synchronized (TIME_FORMAT) {
				return TIME_FORMAT.parse(text);
			}
		} catch (final ParseException e) {
			m_Log.error("Cannot parse " + object + " as a Time");
		}
		return new Date(0);
	}

	//------------------------------------------------------------------------------

	@Override
	public int writeLength (Object object)
	{
		if (object == null) return 1;
		return 9;
	}

	//------------------------------------------------------------------------------

	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		if (object == null)
			out.writeByte(0);
		else {
			final Date date = (Date)object;
			out.writeByte(12);
			// The full millisecond instant is stored, date part included, not just the time of
			// day.
			out.writeLong(date.getTime());
		}
	}

	//------------------------------------------------------------------------------

	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		// A tag other than 0 or 12 means the stream is out of step, so reading stops with an
		// IOException.
		if (tag != 12) throw new IOException("Time tag expected, got " + tag);
		final long time = in.readLong();
		return new Date(time);
	}

}
