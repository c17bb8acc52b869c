/*
 * Splits a PCL byte stream into commands that each start at an ESC byte, and copies every command,
 * unchanged and in order, into an output buffer. The input must begin with ESC, or the first
 * command throws IllegalArgumentException.
 */
package com.alvator.report2.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PCLPostProcessor {

  private final ByteArrayOutputStream m_Out;

  public PCLPostProcessor(byte[] bytes) throws IOException {
    m_Out = new ByteArrayOutputStream();
    int index = 0;
    while (index < bytes.length) {
      // start at 1 to skip ESC
      int end = 1;
      while (index + end < bytes.length && (byte) 0x1B != bytes[index + end]) {
        end++;
      }
      // For example, ESC a b ESC c gives two commands, of lengths 3 and 2.
      processCommand(bytes, index, end);
      index += end;
    }
  }

  public byte[] getBytes() {
    return m_Out.toByteArray();
  }

  protected boolean matches(byte[] bytes, int index, int length, byte[] array) {
    if (length != array.length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (array[i] != 0x00 && bytes[index + i] != array[i]) {
        return false;
      }
    }
    return true;
  }

  protected void processCommand(byte[] bytes, int index, int length) throws IOException {
    if ((byte) 0x1B != bytes[index]) {
      throw new IllegalArgumentException("command must begin with \\33");
    }
    m_Out.write(bytes, index, length);

  }

}
