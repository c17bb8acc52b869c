/*
 * Implements the DataType contract for calendar dates held as java.util.Date. Values are ordered
 * by instant with null first. Numbers are coerced as epoch milliseconds and text is parsed in
 * yyyy-MM-dd form. Each value is serialized as a tag byte followed by its millisecond time as an
 * 8-byte long. writeLength, write and read share this 9-byte layout (1 byte for null), so changing
 * one means changing all three.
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
// DateDataType - Class for representing/manipulating a date type.
//
//=====================================================================================================================
public class DateDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DateDataType.class);

	//==============================================================================
	//
	//	Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------

	@Override
	public int getTypeId ()
	{
		return DATE_ID;
	}

	//------------------------------------------------------------------------------

	@Override
	public String getTypeName ()
	{
		return "Date";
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
		final Date date1 = (Date)object1;
		final Date date2 = (Date)object2;
		return date1.compareTo(date2);
	}

	//------------------------------------------------------------------------------

	@Override
	public Date narrow (Object object)
	{
		if (object == null)					return null;
		if (object instanceof Date)			return (Date)object;
		// Numbers are taken as milliseconds since the epoch and truncated by longValue, so 1500.7
		// gives 1500 ms.
		if (object instanceof Number)		return new Date(((Number)object).longValue());
		try {
			final String text = String.valueOf(object);
			// Blank text yields null rather than a parse error. Text that cannot be parsed is
			// logged and falls through to the epoch Date below. DateFormat.parse reads only a
			// leading match, so text after the date part is ignored.
			if (text.trim().length() == 0) return null;
			// SimpleDateFormat is not thread-safe
			synchronized (DATE_FORMAT) {
				return DATE_FORMAT.parse(text);
			}
		} catch (final ParseException e) {
			m_Log.error("Cannot parse " + object + " as a Date");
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
			out.writeByte(4);
			// Only the millisecond value is stored; read rebuilds a new Date from it.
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
		// A tag other than 0 or 4 means the stream is out of step, so reading stops with an
		// IOException.
		if (tag != 4) throw new IOException("Date tag expected, got " + tag);
		final long time = in.readLong();
		return new Date(time);
	}

}
