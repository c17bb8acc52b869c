/*
 * Implements the DataType contract for 64-bit integers boxed as Long. Values are ordered
 * numerically with null first, and other objects are coerced through Number.longValue or parsed
 * from their text. Each value is serialized as a tag byte followed by the 8-byte big-endian long.
 * writeLength, write and read share this 9-byte layout, or 1 byte for null.
 */
package com.alvator.data2.types;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//=====================================================================================================================
//
// LongDataType - Class for representing/manipulating a long type.
//
//=====================================================================================================================
public class LongDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LongDataType.class);

	//==============================================================================
	//
	//  Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------
	
	@Override
	public int getTypeId ()
	{
		return LONG_ID;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public String getTypeName ()
	{
		return "Long";
	}

	//------------------------------------------------------------------------------
	
	@Override
	public boolean isNumeric ()
	{
		return true;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object defaultValue ()
	{
		return 0L;
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		// Null sorts first; both non-null values must already be Longs for these casts.
		final Long long1 = (Long)object1;
		final Long long2 = (Long)object2;
		return long1.compareTo(long2);
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Long narrow (Object object)
	{
		if (object == null)					return null;
		if (object instanceof Long)			return (Long)object;
		// Other Numbers are truncated toward zero by longValue, so 3.9 becomes 3 and -3.9 becomes
		// -3.
		if (object instanceof Number)		return ((Number)object).longValue();
		try {
			// Text must be a plain integer literal: "12" gives 12, while "1.5" or "12 " throws, is
			// logged, and yields 0L.
			return Long.valueOf(String.valueOf(object));
		} catch (final NumberFormatException e) {
			m_Log.error("Cannot parse " + object + " as a Long");
		}
		return 0L;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public int writeLength (Object object)
	{
		if (object == null) return 1;
		// Tag byte plus the 8-byte long.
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
			// Only a Long passes this cast, so an Integer reaching write fails; narrow converts
			// such values first.
			final Long value = (Long)object;
			out.writeByte(8);
			out.writeLong(value);
		}
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		// Anything but tag 0 or 8 ends with an IOException rather than reading 8 bytes of another
		// type's data.
		if (tag != 8) throw new IOException("Long tag expected, got " + tag);
		return in.readLong();
	}

}
