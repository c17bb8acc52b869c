/*
 * Static string helpers: parsing key=value text, reading a UTF-8 stream into one string,
 * null-aware emptiness and equality tests, joining and splitting on a delimiter, literal
 * find-and-replace, XML escaping, backslash unescaping and cutting an HTML page down to short
 * readable text. No state is kept; normalize reuses findAndReplace, and the one-argument toXML
 * passes its default character table to the general form.
 */
package com.alvator.arch;

import com.alvator.arch.util.StringStepper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StringUtil
{
    public static final String[] EMPTY_ARRAY = new String[]{};
    public static final String EMPTY_STRING = "";
    public static final int TEXT_INSET = 0;
    public static final int TAB = 4;

    /**
     * Splits on the first '=' only and trims both sides, so "a = b=c" gives {"a", "b=c"}; with no
     * '=' the whole input comes back untrimmed as the key, with an empty value.
     */
    public static String[] keyAndValue(String s)
    {
        int i = s.indexOf('=');
        if (i < 0)
        {
            return new String[]{s, EMPTY_STRING};
        }
        String k = s.substring(0, i).trim();
        String v = s.substring(i + 1).trim();
        return new String[]{k, v};
    }

    /**
     * Reads the stream as UTF-8 line by line and writes each line back with println, so line
     * endings become the platform separator and the last line always ends with one; the finally
     * block closes the stream even when reading fails.
     */
    public static String load(InputStream ins) throws IOException
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            String l;
            while ((l = br.readLine()) != null)
            {
                pw.println(l);
            }
        }
        finally
        {
            if (ins != null)
            {
                ins.close();
            }
        }
        return sw.toString();
    }

    /**
     * Whitespace-only text counts as empty, so "  " gives true; notEmpty is its exact opposite.
     */
    public static final boolean isEmpty(String s)
    {
        return ((s == null) || (s.trim().length() == 0));
    }

    /**
     * The text is parsed without trimming, so " 5" is rejected; zero, negatives and values beyond
     * int range also give false, while "+5" passes Integer.parseInt and gives true.
     */
    public static final boolean isPositiveIntegerString(String s)
    {
        if (isEmpty(s))
        {
            return false;
        }

        try
        {
            int v = Integer.parseInt(s);
            return (v > 0);
        } catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static final boolean notEmpty(String s)
    {
        return ((s != null) && (s.trim().length() > 0));
    }

    /**
     * Two nulls count as equal; one null and one non-null do not.
     */
    public static final boolean equal(String s1, String s2)
    {
        return (s1 != null) ? (s1.equals(s2)) : (s2 == null);
    }

    public static final boolean notEqual(String s1, String s2)
    {
        return (s1 != null) ? (!s1.equals(s2)) : (s2 != null);
    }

    /**
     * The delimiter goes only between elements, so {"a","b","c"} with ',' gives "a,b,c"; an empty
     * array gives "", a null array gives null, and null elements are appended as the text null.
     */
    public static String concat(String[] s, char delim)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length; ++i)
        {
            sb.append(s[i]);
            if (i < s.length - 1)
            {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    /**
     * Same joining rule as the array form, in the collection's iteration order; checking hasNext
     * after each append keeps a trailing delimiter off.
     */
    public static String concat(Collection<String> s, char delim)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator i = s.iterator(); i.hasNext(); )
        {
            sb.append((String) i.next());
            if (i.hasNext())
            {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    public static String concat(Collection<String> s, String delim)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Iterator i = s.iterator(); i.hasNext(); )
        {
            sb.append((String) i.next());
            if (i.hasNext())
            {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    /**
     * Counts every occurrence by restarting the search one past each hit, so count("a,b,,c", ',')
     * is 3.
     */
    public static int count(String str, char ch)
    {
        int i = 0;
        for (int pos = str.indexOf(ch); pos >= 0; pos = str.indexOf(ch, pos + 1))
        {
            ++i;
        }
        return i;
    }

    /**
     * Only CRLF pairs become LF; a lone CR is left as it is.
     */
    public static String normalize(String s)
    {
        return findAndReplace(s, "\r\n", "\n");
    }

    public static String[] arrayOfSubstrings(String command, char splitChar)
    {
        List<String> als = listOfSubstrings(command, splitChar);

        String[] substrings = new String[als.size()];
        als.toArray(substrings);

        return substrings;
    }

    /**
     * Empty pieces before or between delimiters are kept, but a trailing empty piece is not:
     * "a,,b," split on ',' gives [a, "", b], because after the last comma index_start is 5, equal
     * to the length. An empty command gives an empty list.
     */
    public static List<String> listOfSubstrings(String command, char splitChar)
    {
        int index_delimiter = 0;
        int index_start = 0;
        List<String> result = new ArrayList();
        while ((index_delimiter = command.indexOf(splitChar, index_delimiter)) != -1)
        {
            result.add(command.substring(index_start, index_delimiter));
            index_start = ++index_delimiter;
        }
        if (index_start < command.length())
        {
            result.add(command.substring(index_start, command.length()));
        }
        return result;
    }

    /**
     * Entries come out as key=value separated by commas in the map's iteration order, e.g.
     * "a=1,b=2"; an empty map gives "".
     */
    public static String toString(Map<String, String> mp)
    {
        StringBuilder sb = new StringBuilder();
        Iterator i = mp.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry) i.next();
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append((String) e.getKey()).append("=").append((String) e.getValue());
        }
        return sb.toString();
    }

    /**
     * Each input character is looked up once, so the ampersands inside inserted entities are never
     * escaped again: "a<b&c" becomes "a&lt;b&amp;c".
     */
    public static String toXML(String s)
    {
        return toXML(
                s,
                new char[]{'&', '\'', '>', '<', '"'},
                new String[]{"&amp;", "&apos;", "&gt;", "&lt;", "&quot;"});
    }

    /**
     * chars and entity are parallel arrays: a character equal to chars[j] is replaced by
     * entity[j], the first match wins, and any other character is copied unchanged.
     */
    public static String toXML(String s, char[] chars, String[] entity)
    {
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; ++i)
        {
            char ch = s.charAt(i);
            boolean found = false;
            for (int j = 0; j < chars.length; ++j)
            {
                if (ch == chars[j])
                {
                    sb.append(entity[j]);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String findAndReplace(String text, char ch, String replace)
    {
        return findAndReplace(text, String.valueOf(ch), replace);
    }

    /**
     * Replaces each literal, non-overlapping match from left to right, resuming after the matched
     * text, so replacing "aa" in "aaa" with "b" gives "ba"; the pass where indexOf returns -1
     * appends the remaining tail and ends the loop.
     */
    public static String findAndReplace(String text, String find, String replace)
    {
        StringBuilder replaced = new StringBuilder();
        int start = 0;
        int first = 0;

        while (first > -1)
        {
            first = text.indexOf(find, start);
            if (first > -1)
            {
                replaced.append(text.substring(start, first)).append(replace);
                start = first + find.length();
            } else
            {
                replaced.append(text.substring(start, text.length()));
            }
        }
        return replaced.toString();
    }

    /**
     * Pairs are applied in order, each on the previous result, so later patterns see text made by
     * earlier ones: a→b then b→c turns "ab" into "cc".
     */
    public static String findAndReplace(String s, String findn[], String replace[])
    {
        String retval = s;
        for (int i = 0; i < findn.length; i++)
        {
            retval = findAndReplace(retval, findn[i], replace[i]);
        }
        return retval;
    }

    /**
     * Only null is mapped to ""; other text, surrounding whitespace included, is returned as is.
     */
    public static String nullTrim(String s)
    {
        if (s == null)
            return EMPTY_STRING;

        return s;
    }

    /**
     * Backslash n, t and r become newline, tab and carriage return; for any other escaped
     * character the backslash is dropped and the character kept, so a doubled backslash gives one,
     * and a lone backslash at the very end is kept.
     */
    public static String unescape(String s)
    {
        StringReader sr = new StringReader(s);
        StringWriter sw = new StringWriter();
        try
        {
            int c;
            while ((c = sr.read()) >= 0)
            {
                // If we have an escape character (backslash) then convert to
                // the correct character
                if (c == '\\')
                {
                    c = sr.read();

                    if (c == -1)
                    {
                        c = '\\';
                    } else
                    {
                        switch (c)
                        {
                            case 'n':
                                c = '\n';
                                break;

                            case 't':
                                c = '\t';
                                break;

                            case 'r':
                                c = '\r';
                                break;
                        }
                    }
                }
                sw.write(c);
            }
        } catch (IOException e)
        {
            // Rethrown unchecked so callers need not handle IOException; the input is quoted in
            // the message.
            throw new RuntimeException("unescape failed on \"" + s + "\"");
        }

        return sw.toString();
    }

    public final static String stripHTMLTags(String xend)
    {

        StringBuilder buf = new StringBuilder();
        StringStepper stepper = new StringStepper(xend);
        while (!stepper.atEnd())
        {
            char c = stepper.getChar();
            // On '<' the stepper jumps with skipTo('>'), and the advance below moves past where it
            // lands, so neither the '<' nor that character is copied; all other characters are.
            if (c == '<')
            {
                stepper.skipTo('>');
            } else
            {
                buf.append(c);
            }
            stepper.advance();
        }

        // Trimming happens before entities are decoded, and &amp; is decoded last, so "&amp;lt;"
        // ends as the literal text "&lt;" rather than "<".
        String end = buf.toString().trim();
        end = end.replaceAll("&lt;", "<");
        end = end.replaceAll("&gt;", ">");
        end = end.replaceAll("&amp;", "&");
        end = end.replaceAll("&nbsp;", " ");
        // Removes fixed error-page and server banner phrases so that only the message text
        // remains.
        end = end.replaceAll("Error 403", " ");
        end = end.replaceAll("HTTP ERROR: 403", "");
        end = end.replaceAll("Powered by Jetty://", "");
        // Caps the text at 400 characters and appends a newline and "..." to mark the cut; the
        // final trim removes whitespace left at the ends by the removals.
        if (end.length() > 400)
        {
            end = end.substring(0, 400) + "\n...";
        }
        return end.trim();
    }
}
