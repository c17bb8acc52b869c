/*
 * Implements the DataType contract for double-precision values boxed as Double. Values are ordered
 * with null first, and other objects are coerced through Number.doubleValue or parsed from their
 * text. Each value is serialized as a tag byte followed by the 8-byte IEEE 754 bits from
 * writeDouble. writeLength, write and read share this 9-byte layout, or 1 byte for null.
 */
package com.alvator.data2.types;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//=====================================================================================================================
//
// DoubleDataType - Class for representing/manipulating a double type.
//
//=====================================================================================================================
public class DoubleDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DoubleDataType.class);

	//==============================================================================
	//
	//  Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------
	
	@Override
	public int getTypeId ()
	{
		return DOUBLE_ID;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public String getTypeName ()
	{
		return "Double";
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
		return 0.0;
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		final Double double1 = (Double)object1;
		final Double double2 = (Double)object2;
		// Double.compareTo gives a total order: -0.0 sorts before 0.0, and NaN sorts after every
		// other value, positive infinity included.
		return double1.compareTo(double2);
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Double narrow (Object object)
	{
		if (object == null)					return null;
		if (object instanceof Double)		return (Double)object;
		// Other Numbers are widened, which can lose precision: a Long of 9007199254740993 comes
		// back as 9007199254740992.0.
		if (object instanceof Number)		return ((Number)object).doubleValue();
		try {
			// Double.valueOf accepts surrounding whitespace and forms such as "NaN" or "1e3"; text
			// it rejects is logged and 0.0 is returned.
			return Double.valueOf(String.valueOf(object));
		} catch (final NumberFormatException e) {
			m_Log.error("Cannot parse " + object + " as a Double");
		}
		return 0.0;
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
			// Only a Double passes this cast; any other Number type fails with ClassCastException,
			// which narrow avoids by converting first.
			final Double value = (Double)object;
			out.writeByte(6);
			out.writeDouble(value);
		}
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		// Tags other than 0 and 6 mean the bytes belong to another type, so reading stops with an
		// IOException.
		if (tag != 6) throw new IOException("Double tag expected, got " + tag);
		return in.readDouble();
	}

}
