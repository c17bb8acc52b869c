/*
 * Keeps print settings as string key and value pairs and moves them to and from a byte stream laid
 * out as a four-byte marker, a four-byte version, an int count, then each pair as two modified
 * UTF-8 strings. toPrintRequestAttributeSet turns the pairs into a javax.print attribute set.
 */
package com.alvator.glint;

import com.alvator.report2.print.PrintAttribute;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class PrintAttributes {

    static final byte[] MARKER = new byte[]{82,69,78,68};
    static final byte[] VERSION = new byte[]{0,1,0,0};

    public static PrintAttributes read(InputStream in) throws IOException
    {
        final DataInputStream din =
            in instanceof DataInputStream ? (DataInputStream)in :
                                            new DataInputStream(in);

        // Verify marker

        for (int i = 0; i < MARKER.length; i++)
            if (din.read() != MARKER[i])
                throw new GlintException("Error at marker " + i);

        // Verify version

        final byte[] version = new byte[VERSION.length];
        din.readFully(version);

        // Only the third version byte is compared; a stream whose third byte exceeds the local one
        // is rejected, and differences in the other bytes are accepted.
        if (version[2] > VERSION[2])
        {
            throw new GlintException("Unsupported version [" +
                                     version[0] + version[1] + "." +
                                     version[2] + version[3]);
        }

        // The count is used as written; a zero or negative count yields an empty set, and a
        // repeated key keeps the later value.
        int size = din.readInt();
        PrintAttributes attr = new PrintAttributes();
        for(int i = 0; i < size; i++)
        {
            attr.put(din.readUTF(), din.readUTF());
        }
        return attr;
    }

    public static void write(PrintAttributes attr, OutputStream out)
        throws IOException
    {
        final DataOutputStream dout =
            out instanceof DataOutputStream ? (DataOutputStream)out :
                                              new DataOutputStream(out);

        // Entries are written in HashMap iteration order, which need not match insertion order;
        // read rebuilds a map, so the order does not matter there.
        dout.write(MARKER);
        dout.write(VERSION);
        dout.writeInt(attr.getAttributeCount());
        for (Iterator<Map.Entry<String,String> > i = attr.getAttributeIterator();
             i.hasNext(); )
        {
            Map.Entry<String,String> e = i.next();
            dout.writeUTF(e.getKey());
            // writeUTF throws on a null string or on one longer than 65535 encoded bytes, so such
            // a value stored with put makes write fail with part of the data already written.
            dout.writeUTF(e.getValue());
        }
        // Flushes but does not close the stream, leaving it with the caller.
        dout.flush();
    }

    public int getAttributeCount() {
        return m_Attributes.size();
    }

    public void put(String key, String value) {
        m_Attributes.put(key, value);
    }

    public String get(String key) {
        return m_Attributes.get(key);
    }

    public Iterator<Map.Entry<String,String> > getAttributeIterator() {
        return m_Attributes.entrySet().iterator();
    }

    public PrintRequestAttributeSet toPrintRequestAttributeSet() {
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        for(Iterator<Map.Entry<String,String> > i = getAttributeIterator();
            i.hasNext(); )
        {
            Map.Entry<String,String> e = i.next();
            PrintAttribute a =
                PrintAttribute.create(e.getKey(), e.getValue());
            // Pairs for which create returns null are left out of the set.
            if(a != null)
            {
                a.buildAttributeSet(aset);
            }
        }
        return aset;
    }

    private Map<String, String> m_Attributes = new HashMap<String, String>();
}
