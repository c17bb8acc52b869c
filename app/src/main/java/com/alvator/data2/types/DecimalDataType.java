/*
 * Implements the DataType contract for arbitrary-precision decimals as BigDecimal. Values are
 * ordered numerically with null first, and other objects are converted through their decimal text.
 * Each value is serialized as a tag byte, its scale, and the length-prefixed two's-complement
 * bytes of its unscaled value. writeLength recomputes the same unscaled byte array as write to
 * report its size. read rebuilds the BigDecimal from the scale and the unscaled bytes, using a
 * block-wise reader for the bytes.
 */
package com.alvator.data2.types;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

//=====================================================================================================================
//
// DecimalDataType - Class for representing/manipulating a decimal type.
//
//=====================================================================================================================
public class DecimalDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DecimalDataType.class);

	//==============================================================================
	//
	//	Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------

	@Override
	public int getTypeId ()
	{
		return DECIMAL_ID;
	}

	//------------------------------------------------------------------------------

	@Override
	public String getTypeName ()
	{
		return "Decimal";
	}

	//------------------------------------------------------------------------------

	@Override
	public boolean isNumeric ()
	{
		return true;
	}

	//------------------------------------------------------------------------------

	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		// compareTo ignores scale, so 2.0 and 2.00 compare equal here even though
		// BigDecimal.equals would call them different.
		final BigDecimal decimal1 = (BigDecimal)object1;
		final BigDecimal decimal2 = (BigDecimal)object2;
		return decimal1.compareTo(decimal2);
	}

	//------------------------------------------------------------------------------

	@Override
	public Object defaultValue ()
	{
		return BigDecimal.ZERO;
	}

	//------------------------------------------------------------------------------

	@Override
	public BigDecimal narrow (Object object)
	{
		if (object == null)				return null;
		if (object instanceof BigDecimal)	return (BigDecimal)object;
		// Going through String.valueOf keeps a Double's decimal text, so 0.1 becomes exactly 0.1
		// rather than the long binary expansion new BigDecimal(double) would give.
		if (object instanceof Number)		return new BigDecimal(String.valueOf((Number)object));
		try {
			// Non-numbers are parsed from their text; text that is not a decimal literal is logged
			// and ZERO is returned.
			return new BigDecimal(String.valueOf(object));
		} catch (final NumberFormatException e) {
			m_Log.error("Cannot parse " + object + " as a Decimal");
		}
		return BigDecimal.ZERO;
	}

	//------------------------------------------------------------------------------

	@Override
	public int writeLength (Object object)
	{
		if (object == null) return 1;
		final BigDecimal decimal = (BigDecimal)object;
		final BigInteger unscaled = decimal.unscaledValue();
		// For 12.34 the unscaled value is 1234 with scale 2. 1234 fits in the two bytes 0x04 0xD2,
		// so the result is 1 + 4 + 4 + 2 = 11.
		final byte[] array = unscaled.toByteArray();
		// tag + scale + array length + array
		return 1 + 4 + 4 + array.length;
	}

	//------------------------------------------------------------------------------

	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		if (object == null)
			out.writeByte(0);
		else {
			final BigDecimal decimal = (BigDecimal)object;
			out.writeByte(18);
			// The scale is written as stored and can be negative, as for 1E+3, whose scale is -3.
			// toByteArray yields at least one byte, so the length written is never zero.
			out.writeInt(decimal.scale());
			final BigInteger unscaled = decimal.unscaledValue();
			final byte[] array = unscaled.toByteArray();
			out.writeInt(array.length);
			out.write(array);
		}
	}

	//------------------------------------------------------------------------------

	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		if (tag != 18) throw new IOException("Decimal tag expected, got " + tag);
		final int scale = in.readInt();
		// The count read here is checked by readBytes before any allocation; a negative value ends
		// with an IOException.
		final byte[] array = readBytes(in, in.readInt());
		final BigInteger unscaled = new BigInteger(array);
		return new BigDecimal(unscaled, scale);
	}

	// Reads in blocks so that memory grows with the data actually present in the stream
	private static byte[] readBytes (DataInputStream in, int length)
		throws IOException
	{
		if (length < 0) throw new IOException("Invalid Decimal length: " + length);
		// Same block scheme as the byte-array reader: up to 64 KiB is read into one array, and
		// larger counts are gathered 64 KiB at a time and copied out at the end.
		final int blockSize = 64*1024;
		if (length <= blockSize) {
			final byte[] bytes = new byte[length];
			in.readFully(bytes);
			return bytes;
		}
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(blockSize);
		final byte[] block = new byte[blockSize];
		int remaining = length;
		while (remaining > 0) {
			final int n = Math.min(remaining, blockSize);
			in.readFully(block, 0, n);
			buffer.write(block, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

}
