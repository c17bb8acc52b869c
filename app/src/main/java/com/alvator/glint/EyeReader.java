/*
 * The constructor parses the whole stream at once. It checks the marker bytes and the version,
 * then reads token-led sections until an EOF token or the end of the stream. Along the way it
 * stores the header, resource blocks, page blocks with their setups, the table of contents and the
 * print attributes. The getters then serve from memory, and the page and resource blocks are
 * replayed into an IGlint through GlintInput on request.
 */
package com.alvator.glint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole Eye, as written by EyeWriter, from a stream; pages are numbered from 1.
 */
public class EyeReader implements IEye, EyeConstants {

   public EyeReader(InputStream in) throws IOException {
      // An existing DataInputStream is used as it is rather than wrapped again.
      DataInputStream din = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
      // Each marker byte is compared in turn, and the error names the index of the first byte that
      // does not match.
      for (int i = 0; i < MARKER.length(); i++) {
         if (din.read() != MARKER.get(i)) {
            throw new GlintException("Error at marker " + i);
         }
      }
      byte[] version = new byte[VERSION.length()];
      din.readFully(version);
      // Only the byte at index 2 is compared; a larger value there is rejected.
      if (version[2] > VERSION.get(2)) {
         throw new GlintException("Unsupported version [" + version[0] + version[1] + "." + version[2] + version[3]);
      }
      while (true) {
         int token = din.read();
         // read() gives -1 at the end of the stream, so a stream without an EOF token still ends
         // the loop. A section cut short instead raises EOFException from readInt or readFully.
         if (token == EOF || token < 0) {
            break;
         }
         switch (token) {
            case HEADER:
               m_Name = din.readUTF();
               m_Width = din.readInt();
               m_Height = din.readInt();
               break;
            case RESOURCES:
               m_Resources.add(readBlock(din));
               break;
            case GLINT: {
               int width = din.readInt();
               int height = din.readInt();
               int orientation = din.readInt();
               m_PageSetups.add(new PageSetup(width, height, orientation));
               // The setup and the page block are appended together, so the same index gives a
               // page and its setup.
               m_Pages.add(readBlock(din));
               break;
            }
            case TICK:
               // If a TICK or PRINT_ATTRIBUTES section appears more than once, the later one
               // replaces the earlier.
               m_Tick = TickReader.read(new ByteArrayInputStream(readBlock(din)));
               break;
            case PRINT_ATTRIBUTES:
               m_PrintAttributes = PrintAttributes.read(new ByteArrayInputStream(readBlock(din)));
               break;
            default:
               // An unknown token stops the parse, because the length of what follows it is
               // unknown.
               throw new GlintException("Unknown token " + token);
         }
      }
   }

   private static byte[] readBlock(DataInputStream din) throws IOException {
      // Blocks are length-prefixed: a 4-byte int gives the count of bytes that follow.
      byte[] bytes = new byte[din.readInt()];
      din.readFully(bytes);
      return bytes;
   }

   public int getWidth() {
      return m_Width;
   }

   public int getHeight() {
      return m_Height;
   }

   public String getName() {
      return m_Name;
   }

   public int getPageCount() {
      return m_Pages.size();
   }

   public void getResources(IGlint r) {
      for (byte[] res : m_Resources) {
         GlintInput.read(new ByteArrayInputStream(res), false, r);
      }
   }

   public int getResourceCount() {
      return m_Resources.size();
   }

   public byte[] getResources(int i) {
      // Resources are indexed from 0, unlike pages.
      return m_Resources.get(i);
   }

   public void getPage(final int i, final IGlint out) {
      GlintInput.read(new ByteArrayInputStream(getPage(i)), true, out);
   }

   public byte[] getPage(final int i) {
      // Page numbers start at 1, so getPage(1) is the first block and 0 throws
      // IndexOutOfBoundsException.
      return m_Pages.get(i - 1);
   }

   public TOC getTick() {
      return m_Tick;
   }

   public PrintAttributes getPrintAttributes() {
      return m_PrintAttributes;
   }

   public PageSetup getPageSetup(int pageNum) {
      // Uses the same 1-based numbering as getPage.
      return m_PageSetups.get(pageNum - 1);
   }

   private String m_Name = "";
   private int m_Width;
   private int m_Height;
   private final List<byte[]> m_Resources = new ArrayList<byte[]>();
   private final List<byte[]> m_Pages = new ArrayList<byte[]>();
   private final List<PageSetup> m_PageSetups = new ArrayList<PageSetup>();
   private TOC m_Tick;
   private PrintAttributes m_PrintAttributes;
}
