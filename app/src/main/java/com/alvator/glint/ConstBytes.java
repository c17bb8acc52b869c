package com.alvator.glint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ConstBytes is a constant byte array, which ensure contents can only be read
 * and not be modified.
 */
@SuppressWarnings("PMD.ArrayIsStoredDirectly")
public final class ConstBytes {
   /**
    * The array is kept as given, not copied, so the caller must not change it afterwards.
    */
   public ConstBytes(
      byte[] bytes){
      m_Bytes = bytes;
   }

   public byte get(
      int index){
      return m_Bytes[index];
   }

   public int length(){
      return m_Bytes.length;
   }

   /**
    * A fresh copy is returned so callers cannot change the stored contents.
    */
   public byte[] bytes(){
      byte[] copy = new byte[m_Bytes.length];
      for(int i = 0; i < m_Bytes.length; i++){
         copy[i] = m_Bytes[i];
      }
      return copy;
   }

   public void write(
      OutputStream out)
      throws IOException {
      out.write(m_Bytes);
   }
   private final byte[] m_Bytes;
}
