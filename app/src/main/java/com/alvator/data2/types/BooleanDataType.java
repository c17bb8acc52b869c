/*
 * Implements the DataType contract for booleans. It reports the type's id, name and default,
 * orders values with null first, coerces other objects to Boolean, and serializes each value as a
 * tag byte followed by a 'T' or 'F' byte. write, writeLength and read must agree on this layout:
 * writeLength reports the byte count write produces, and read expects exactly those bytes back.
 */
package com.alvator.data2.types;

import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

//=====================================================================================================================
//
// BooleanDataType - Class for representing/manipulating a boolean type.
//
//=====================================================================================================================
public class BooleanDataType
    extends DataType
{
	//==============================================================================
	//
	//  Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------
	
	@Override
	public int getTypeId ()
	{
		return BOOLEAN_ID;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public String getTypeName ()
	{
		return "Boolean";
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
		return Boolean.FALSE;
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public int compare (Object object1, Object object2)
	{
		// Null sorts before any value and two nulls are equal; non-null values must be Booleans,
		// and Boolean.compareTo orders false before true.
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		final Boolean b1 = (Boolean)object1;
		final Boolean b2 = (Boolean)object2;
		return b1.compareTo(b2);
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Boolean narrow (Object object)
	{
		// Truth is judged by zero or emptiness, not by content: 0 and 0.0 give false, 2 or NaN
		// give true, and any non-empty string gives true, so the text "false" narrows to TRUE. The
		// epoch Date gives false, and any other non-null object gives true.
		if (object == null)					return null;
		if (object instanceof Boolean)		return (Boolean)object;
		if (object instanceof Number)		return ((Number)object).doubleValue() != 0;
		if (object instanceof String)		return ((String)object).length() != 0;
		if (object instanceof Date)			return ((Date)object).getTime() != 0;
		if (object instanceof byte[])		return ((byte[])object).length != 0;
		return Boolean.TRUE;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public int writeLength (Object object)
	{
		// One byte for the null tag alone, otherwise the tag plus the 'T' or 'F' byte.
		if (object == null) return 1;
		return 2;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		if (object == null)
			out.writeByte(0);
		else {
			out.writeByte(3);
			// Boolean.TRUE.equals holds only for a Boolean carrying true, so any other non-null
			// object is written as 'F'.
			if (Boolean.TRUE.equals(object))
				out.writeByte('T');
			else
				out.writeByte('F');
		}
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		// Tag 0 marks a null written by write. Any tag other than 0 or 3 means the stream is not
		// positioned at a boolean, so reading stops with an IOException instead of misreading the
		// following bytes.
		if (tag == 0) return null;
		if (tag != 3) throw new IOException("Boolean tag expected, got " + tag);
		final byte value = in.readByte();
		if (value == 'T') return Boolean.TRUE;
		if (value == 'F') return Boolean.FALSE;
		throw new IOException("Invalid boolean value: " + value);
	}

}
