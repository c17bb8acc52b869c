/*
 * Implements the DataType contract for values of no recognised type by carrying no content. write
 * emits only the null tag whatever it is given, read accepts only that tag and returns null, and
 * narrow passes objects through unchanged. Ordering only separates null from non-null, so any two
 * non-null values compare equal.
 */
package com.alvator.data2.types;

import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//=====================================================================================================================
//
// UnknownDataType - Class for representing/manipulating an unknown type.
//
//=====================================================================================================================
public class UnknownDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	public static final byte[] EMPTY = new byte[0];

	//==============================================================================
	//
	//  Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------
	
	@Override
	public int getTypeId ()
	{
		return UNKNOWN_ID;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public String getTypeName ()
	{
		return "Unknown";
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
		return EMPTY;
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		// Non-null values carry no comparable content here, so all of them are equal, while null
		// still sorts first.
		return 0;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object narrow (Object object)
	{
		return object;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public int writeLength (Object object)
	{
		// Always one byte, matching write, which drops the value and writes only tag 0.
		return 1;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		// Even a non-null value is written as tag 0, so read returns null for it and the value
		// does not survive a round trip.
		out.writeByte(0);
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		// Any non-zero tag means the stream holds another type's data at this point, reported as
		// an IOException.
		throw new IOException("Null tag expected, got " + tag);
	}

}
