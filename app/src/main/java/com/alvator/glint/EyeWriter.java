package com.alvator.glint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An Eye that writes itself to a stream when closed: marker, version, then tokens HEADER (name,
 * width, height), RESOURCES, one GLINT per page (width, height, orientation, bytes), TICK,
 * PRINT_ATTRIBUTES and EOF. Byte blocks are preceded by their length. EyeReader reads it back.
 */
public class EyeWriter extends Eye {

   public EyeWriter(String caption, OutputStream out, boolean shareImages) {
      super(caption, shareImages);
      m_Out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
   }

   public void close() throws IOException {
      if (m_Closed) {
         return;
      }
      m_Closed = true;
      m_Out.write(MARKER.bytes());
      m_Out.write(VERSION.bytes());

      m_Out.writeByte(HEADER);
      m_Out.writeUTF(m_Name == null ? "" : m_Name);
      m_Out.writeInt(getWidth());
      m_Out.writeInt(getHeight());

      m_Out.writeByte(RESOURCES);
      writeBlock(getResources(0));

      for (EyeGlint glint : m_Glints) {
         m_Out.writeByte(GLINT);
         m_Out.writeInt(glint.getWidth());
         m_Out.writeInt(glint.getHeight());
         m_Out.writeInt(glint.getOrientation());
         writeBlock(glint.toByteArray());
      }

      if (m_Tick != null) {
         ByteArrayOutputStream tick = new ByteArrayOutputStream();
         TickBuilder.write(m_Tick, tick);
         m_Out.writeByte(TICK);
         writeBlock(tick.toByteArray());
      }

      if (m_PrintAttributes != null) {
         ByteArrayOutputStream attrs = new ByteArrayOutputStream();
         PrintAttributes.write(m_PrintAttributes, attrs);
         m_Out.writeByte(PRINT_ATTRIBUTES);
         writeBlock(attrs.toByteArray());
      }

      m_Out.writeByte(EOF);
      m_Out.flush();
   }

   private void writeBlock(byte[] bytes) throws IOException {
      m_Out.writeInt(bytes.length);
      m_Out.write(bytes);
   }

   private final DataOutputStream m_Out;
   private boolean m_Closed;
}
