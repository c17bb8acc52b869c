/*
 * Implements the DataType contract for text. Strings are ordered by UTF-16 code units with null
 * first, and other objects are converted to text. Each value is serialized as a tag byte followed
 * by a chunked encoding: writeUtf writes the piece count as an int, then each piece of at most
 * ChunkSize chars with DataOutputStream.writeUTF. readUtf concatenates the pieces back, and
 * writeLength(String) must stay in step with writeUtf.
 */
package com.alvator.data2.types;

import com.alvator.data2.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

//=====================================================================================================================
//
// StringDataType - Class for representing/manipulating a string type.
//
//=====================================================================================================================
public class StringDataType
    extends DataType
{
//=====================================================================================================================
//
// Static constants
//
//=====================================================================================================================

	private static final int ChunkSize = 20*1024;

	//==============================================================================
	//
	//	Real type methods
	//
	//==============================================================================

	//------------------------------------------------------------------------------

	@Override
	public int getTypeId ()
	{
		return STRING_ID;
	}

	//------------------------------------------------------------------------------

	@Override
	public String getTypeName ()
	{
		return "String";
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
		return "";
	}

	//------------------------------------------------------------------------------

	@Override
	public int compare (Object object1, Object object2)
	{
		if (object1 == null && object2 == null) return 0;
		if (object1 == null) return -1;
		if (object2 == null) return 1;
		final String string1 = (String)object1;
		final String string2 = (String)object2;
		// String.compareTo returns a char or length difference, normalized here to -1, 0 or 1; "a"
		// against "c" gives -2, reported as -1.
		final int c = string1.compareTo(string2);
		return (c < 0 ? -1 : ( c > 0 ? 1 : 0));
	}

	//------------------------------------------------------------------------------

	@Override
	public String narrow (Object object)
	{
		if (object == null)				return null;
		if (object instanceof String)	return (String)object;
		// Byte arrays are decoded as UTF-8, the reverse of ByteArrayDataType.narrow's encoding;
		// everything else uses its String.valueOf text.
		if (object instanceof byte[])	return new String((byte[])object, Charset.forName("UTF-8"));
		return String.valueOf(object);
	}

	//------------------------------------------------------------------------------

	@Override
	public int writeLength (Object object)
	{
		if (object == null) return 1;
		// One byte for the tag on top of what writeUtf produces.
		return 1 + writeLength((String)object);
	}

	//------------------------------------------------------------------------------

	@Override
	public void write (DataOutputStream out, Object object)
		throws IOException
	{
		if (object == null)
			out.writeByte(0);
		else {
			final String string = (String)object;
			out.writeByte(2);
			writeUtf(out, string);
		}
	}

	//------------------------------------------------------------------------------

	@Override
	public Object read (DataInputStream in)
		throws IOException
	{
		final byte tag = in.readByte();
		if (tag == 0) return null;
		if (tag != 2) throw new IOException("String tag expected, got " + tag);
		return readUtf(in);
	}

//=====================================================================================================================
//
// Methods
//
//=====================================================================================================================

	public int writeLength (String string)
	{
		// This must match what writeUtf emits. Note that an empty string returns 4 here, as
		// writeUtf still writes a 4-byte count.
		final int len = string.length();
		// Chunk count by ceiling division: 20480 chars give 1 chunk and 50000 give 3. Each chunk
		// adds a 2-byte writeUTF length, so 50000 ASCII chars take 4 + 6 + 50000 = 50010 bytes.
		final int count = (len == 0 ? 0 : ((len - 1)/ChunkSize) + 1);
		switch (count) {
			case 0:
				return 4;
			default:
				return 4 + 2*count + utf8Length(string);
		}
	}

	private int utf8Length (String string)
	{
		int utfCount = 0;
		final int len = string.length();
		for (int i = 0; i < len; i++) {
			final char ch = string.charAt(i);
			       // Counts bytes the way writeUTF encodes them: chars 0x0001 to 0x007F take one
			       // byte, 0x0000 and 0x0080 to 0x07FF take two, and higher chars, including each
			       // half of a surrogate pair, take three.
			       if ((ch >= 0x0001) && (ch <= 0x007F))	utfCount++;
			else if (ch > 0x07FF)								utfCount += 3;
			else												utfCount += 2;
		}
		return utfCount;
	}

	// Writes the chunk count, then each chunk of at most ChunkSize chars with writeUTF
	public void writeUtf (DataOutputStream out, String string)
		throws IOException
	{
		final int len = string.length();
		final int count = (len == 0 ? 0 : ((len - 1)/ChunkSize) + 1);
		out.writeInt(count);

		switch (count) {
			case 0:
				break;

			case 1:
				// A single chunk is written directly, with no substring copy.
				out.writeUTF(string);
				break;

			default:
				for (int i = 0; i < count; ++i) {
					final int offset = i * ChunkSize;
					// The last chunk ends at len, so for 50000 chars the pieces span 0-20480,
					// 20480-40960 and 40960-50000.
					final String chunk = string.substring(offset, Math.min(offset + ChunkSize, len));
					out.writeUTF(chunk);
				}
				break;
		}
	}

	public String readUtf (DataInputStream in)
		throws IOException
	{
		// The count decides the decoding: 0 gives the empty string, since writeUtf writes no
		// pieces for it, and larger counts read that many writeUTF pieces back in order.
		final int count = in.readInt();
		switch (count) {
			case 0:
				return "";

			case 1:
				return in.readUTF();

			default:
				{
					final StringBuilder builder = new StringBuilder();
					for (int i = 0; i < count; ++i)
						builder.append(in.readUTF());
					return builder.toString();
				}
		}
	}
	
}
