/*
 * Implements the DataType contract for raw byte arrays. Values are ordered byte by byte, other
 * objects become their UTF-8 text bytes, and each value is serialized as a tag byte, a 4-byte
 * big-endian length and the bytes themselves. writeLength mirrors write exactly; read reverses it
 * through readBytes, which checks the length and pulls large payloads in fixed-size blocks.
 */
package com.alvator.data2.types;

import com.alvator.data2.DataType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

//=====================================================================================================================
//
// ByteArrayDataType - Class for representing/manipulating a byte-array type.
//
//=====================================================================================================================
public class ByteArrayDataType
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
		return BYTE_ARRAY_ID;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public String getTypeName ()
	{
		return "ByteArray";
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
		// Null sorts first. Bytes compare as signed Java values, so 0x80 (-128) sorts before 0x01.
		// When one array is a prefix of the other the shorter sorts first: {1,2} against {1,2,3}
		// finds two equal bytes in the loop and returns -1.
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		final byte[] bytes1 = (byte[])object1;
		final byte[] bytes2 = (byte[])object2;
		final int len = Math.min(bytes1.length, bytes2.length);
		for (int i = 0; i < len; ++i) {
			if (bytes1[i] < bytes2[i]) return -1;
			if (bytes1[i] > bytes2[i]) return 1;
		}
		// The first len bytes all match here: equal lengths give 0, otherwise bytes1 is the longer
		// one exactly when its length exceeds len.
		return (bytes1.length == bytes2.length) ? 0 : (bytes1.length > len) ? 1 : -1;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public byte[] narrow (Object object)
	{
		if (object == null)					return null;
		if (object instanceof byte[])		return (byte[])object;
		// Every non-array value goes through String.valueOf, so the number 42 becomes the two
		// UTF-8 bytes of "42".
		return String.valueOf(object).getBytes(Charset.forName("UTF-8"));
	}

	//------------------------------------------------------------------------------
	
	@Override
	public int writeLength (Object object)
	{
		if (object == null) return 1;
		final byte[] bytes = (byte[])object;
		// Tag byte, plus the 4-byte length prefix, plus the payload; an empty array gives 5.
		return 5 + bytes.length;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		if (object == null)
			out.writeByte(0);
		else {
			final byte[] bytes = (byte[])object;
			out.writeByte(17);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}

	//------------------------------------------------------------------------------
	
	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		if (tag != 17) throw new IOException("ByteArray tag expected, got " + tag);
		return readBytes(in, in.readInt());
	}

	// Reads in blocks so that memory grows with the data actually present in the stream
	private static byte[] readBytes (DataInputStream in, int length)
		throws IOException
	{
		if (length < 0) throw new IOException("Invalid ByteArray length: " + length);
		// Up to 64 KiB the array is allocated at the claimed size at once. Beyond that, a length
		// such as 150000 is read as blocks of 65536, 65536 and 18928 bytes, and readFully throws
		// EOFException as soon as the stream runs short.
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
		// Copies the gathered blocks into one array of exactly length bytes.
		return buffer.toByteArray();
	}

}
