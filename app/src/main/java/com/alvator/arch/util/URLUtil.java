package com.alvator.arch.util;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.BitSet;

/**
 * Utility class with methods related to URL's
 */
public class URLUtil
{

  /**
   * Returns true if supplied string appears to start with a protocol
   *
   * @param location The string to check
   */
  static public boolean isURL(String location)
  {
    // Prefixes are matched case-sensitively and include the colon, so "HTTP:" or "http" without a
    // colon returns false; a null location throws NullPointerException.
    if (location.startsWith("http:")) return true;
    if (location.startsWith("https:")) return true;
    if (location.startsWith("ftp:")) return true;
    if (location.startsWith("file:")) return true;
    if (location.startsWith("repository:")) return true;
    if (location.startsWith("resource:")) return true;
    return location.startsWith("data:");
  }

  /**
   * Returns a encoded version of a string leaving out the exception characters
   *
   * @param exception The characters *NOT* to encode.  Always use HTTP URL encoding.
   * @throws java.io.UnsupportedEncodingException If the UTF-8 is not supported on this platform.
   */
  static public String encodeExcept(String exception, String source)
    throws UnsupportedEncodingException
  {
    int len = source.length();

    StringBuilder buf = new StringBuilder();
    StringBuilder unEncodedBuf = new StringBuilder();

    for (int i = 0; i < len; i++)
    {
      char c = source.charAt(i);
      // Each excepted character is copied through as is, and the run of ordinary characters before
      // it is encoded in one call so multi-char sequences stay together.
      if (exception.indexOf(c) >= 0)
      {
        if (unEncodedBuf.length() > 0)
        {
          buf.append(doEncode(unEncodedBuf.toString()));
          unEncodedBuf.setLength(0);
        }
        buf.append(c);
      }
      else
      {
        unEncodedBuf.append(c);
      }
    }

    // Encodes the final run when the source does not end with an excepted character; an empty
    // source returns "".
    if (unEncodedBuf.length() > 0)
    {
      buf.append(doEncode(unEncodedBuf.toString()));
    }

    return buf.toString();
  }

  /**
   * Encode the path portion of an URL
   */
  static public String encodePath(String path)
  {
    if (path == null) return "";

    String basePath;
    // Only the part before the first '?' is encoded; the query string is appended unchanged.
    int p = path.indexOf('?');
    if (p >= 0)
    {
      basePath = path.substring(0, p);
    }
    else
    {
      basePath = path;
    }

    try
    {
      StringBuilder sb = new StringBuilder();

      // split drops trailing empty strings, so "a/b/" yields two segments and the trailing slash
      // is restored below; "a//b" keeps its empty middle segment.
      String[] a = basePath.split("/");
      for (int i = 0; i < a.length; i++)
      {
        sb.append(doEncode(a[i]));
        if (i < a.length - 1) sb.append("/");
      }

      if (basePath.endsWith("/")) sb.append("/");
      if (p >= 0) sb.append(path.substring(p));
      return sb.toString();
    }
    catch (UnsupportedEncodingException e)
    {
      // Falls back to the unencoded path if UTF-8 is unavailable.
      return path;
    }
  }

  /**
   * Decode the path portion of an URL
   */
  static public String decodePath(String s)
  {
    if (s == null) return "";
    try
    {
      // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a malformed
      // '%' escape.
      return (URLDecoder.decode(s, "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {
      return s;
    }
  }

  //-----------------------------------------------------------------------------------------
  // Private methods
  //-----------------------------------------------------------------------------------------

  /* Encode not in the unreserved set */
  private static String doEncode(String s)
    throws UnsupportedEncodingException
  {

    boolean used = false;
    StringBuffer sb = new StringBuffer(s.length());
    CharArrayWriter cw = new CharArrayWriter();

    for (int i = 0; i < s.length(); )
    {
      char c = s.charAt(i);
      // BitSet.get is indexed by the char value; chars beyond the 256 bits read as false and so
      // are encoded.
      if (!DONT_NEED_ENCODING.get(c))
      {
        /*
         * Multi-byte characters? handle things in chunks
         */
        for (; ;)
        {
          cw.write(c);
          // A high surrogate followed by a low surrogate is written as a pair so getBytes sees one
          // code point; an unpaired surrogate is still written alone.
          if ((c >= 0xd800) && (c <= 0xdbff))
          {
            if ((i + 1) < s.length())
            {
              int d = s.charAt(i + 1);
              if ((d >= 0xdc00) && (d <= 0xdfff))
              {
                cw.write(d);
                i++;
              }
            }
          }
          i++;

          if ((i >= s.length())) break;
          // Collects every consecutive char that needs encoding into one chunk before converting
          // to UTF-8.
          if (DONT_NEED_ENCODING.get(c = s.charAt(i))) break;
        }

        /*
         * Encode the multi-byte char
         */
        cw.flush();

        // For example "é" becomes bytes C3 A9, giving "%C3%A9".
        byte[] bytes = new String(cw.toCharArray()).getBytes("UTF-8");
        for (int j = 0; j < bytes.length; j++)
        {
          sb.append('%');
          char ch = Character.forDigit((bytes[j] >> 4) & 0xF, 16);
          // forDigit returns lowercase 'a'..'f'; subtracting CASE_DIFF turns them into uppercase
          // hex.
          if (Character.isLetter(ch)) ch -= CASE_DIFF; // upper case
          sb.append(ch);
          ch = Character.forDigit(bytes[j] & 0xF, 16);
          if (Character.isLetter(ch)) ch -= CASE_DIFF; // upper case
          sb.append(ch);
        }
        cw.reset();
        used = true;
      }
      else
      {
        sb.append(c);
        i++;
      }
    }
    // When nothing needed encoding the input string itself is returned rather than the rebuilt
    // copy.
    return used ? sb.toString() : s;
  }

  //-----------------------------------------------------------------------------------------
  // Data
  //-----------------------------------------------------------------------------------------

  final static BitSet DONT_NEED_ENCODING;

  static
  {
    // The characters left unencoded: ASCII letters, digits and "-_.*".
    final int[] UNENCODED = {
      // alpha characters
      0x0061, 0x0062, 0x0063, 0x0064, 0x0065, 0x0066, 0x0067, 0x0068, 0x0069,
      0x006a, 0x006b, 0x006c, 0x006d, 0x006e, 0x006f, 0x0070, 0x0071, 0x0072,
      0x0073, 0x0074, 0x0075, 0x0076, 0x0077, 0x0078, 0x0079, 0x007a,
      0x0041, 0x0042, 0x0043, 0x0044, 0x0045, 0x0046, 0x0047, 0x0048, 0x0049,
      0x004a, 0x004b, 0x004c, 0x004d, 0x004e, 0x004f, 0x0050, 0x0051, 0x0052,
      0x0053, 0x0054, 0x0055, 0x0056, 0x0057, 0x0058, 0x0059, 0x005a,
      // numeric characters
      0x0030, 0x0031, 0x0032, 0x0033, 0x0034, 0x0035, 0x0036, 0x0037, 0x0038,
      0x0039,
      // special chars
      '-', '_', '.', '*'
    };

    DONT_NEED_ENCODING = new BitSet(256);
    for (int i = 0, len = UNENCODED.length; i < len; DONT_NEED_ENCODING.set(UNENCODED[i++])) ;
  }

  final static int CASE_DIFF = ('a' - 'A');
}
