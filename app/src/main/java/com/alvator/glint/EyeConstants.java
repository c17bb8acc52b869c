/*
 * Holds the marker bytes, version bytes and one-byte record tokens of the Eye format, wrapping the
 * shared arrays in ConstBytes, which offers no setter.
 */
package com.alvator.glint;

/**
 * Eye file format constants, tokens and versions.
 */
public interface EyeConstants {
   ConstBytes MARKER = new ConstBytes(new byte[]{(byte)'E', (byte)'Y', (byte)'E', (byte)'X'});
   ConstBytes VERSION = new ConstBytes(new byte[]{(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00});

   // tokens
   byte EOF = 0;
   byte GLINT = 1;
   byte RESOURCES = 2;
   byte TICK = 3;
   byte HEADER = 4;
   byte PRINT_ATTRIBUTES = 5;
}
