/*
 * Holds one PCL font definition and writes the PCL needed to load and select it into a PCLStream.
 * selectFont builds a selection command from the stored settings and the caller's size, weight and
 * slant. writeHeader and writeBytes send the font's file contents, which are read from disk the
 * first time they are needed and then cached.
 */
package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PCLFont {

  private Integer m_Id;
  private Integer m_TypeFace;
  private String m_Symbols;
  private Boolean m_Fixed;
  private Boolean m_Condensed;
  private ByteHolder m_Header;

  public void setId(Integer id) {
    m_Id = id;
  }

  public void setSymbols(String symbols) {
    m_Symbols = symbols;
  }

  public void setTypeFace(Integer typeFace) {
    m_TypeFace = typeFace;
  }

  public void setFixed(Boolean fixed) {
    m_Fixed = fixed;
  }

  public void setCondensed(Boolean condensed) {
    m_Condensed = condensed;
  }

  public void selectFont(PCLStream out, String unitsPerEm, boolean bold, boolean slanted) {
    // Without both a typeface and a symbol set, the font is chosen by its id alone and the size,
    // bold and slant arguments are ignored.
    if (m_TypeFace == null || m_Symbols == null) {
      // ESC(0N ESC(<id>X   select the font by its id
      out.add("\33(0N" + "\33(" + m_Id + "X");
    }
    else {
      // ESC(<symbol-set>            primary font symbol-set
      // ESC(s<spacing>p<pitch>h|<height>v<style>s<weight>b<typeface>T  spacing, pitch or height, style, weight and typeface
      //
      //  <style>   0   Upright
      //            1   Italic
      //            4   Condensed
      //
      //  <weight>  0   Medium
      //            3   Bold

      StringBuffer buffer = new StringBuffer();
      // For example, with fixed spacing, unitsPerEm "12", typeface 5, bold and slanted, this
      // builds ESC(<symbols> ESC(s0p12h1s3b5T.
      buffer.append(((char) 0x1B) + "(" + m_Symbols);        // primary font symbol-set
      buffer.append(((char) 0x1B) + "(s");                   // spacing, height, style, weight and typeface
      if (Boolean.TRUE.equals(m_Fixed)) {                    // fixed spacing
        buffer.append("0p");
        buffer.append(unitsPerEm + "h");                        // pitch
      }
      else {
        buffer.append("1p");                                 // proportional spacing
        buffer.append(unitsPerEm + "v");                        // character height
      }
      // The condensed style takes the place of italic, so a condensed font never gets the slanted
      // style.
      if (Boolean.TRUE.equals(m_Condensed)) {
        buffer.append("4s");
      }
      else if (slanted) {
        buffer.append("1s");
      }
      else {
        buffer.append("0s");
      }
      if (bold) {
        buffer.append("3b");
      }
      else {
        buffer.append("0b");
      }
      buffer.append(m_TypeFace + "T");                       // typeface
      out.add(buffer.toString());
    }
  }

  /**
   * The file is not read here; loading waits for the first writeHeader call.
   */
  public void setHeader(String file) {
    m_Header = new ByteHolder(file);
  }

  public void addBytes(String file) {
    m_Bytes.add(new ByteHolder(file));
  }

  public void writeHeader(PCLStream out) {
    if (m_Header != null) {
      out.add(getBytes(m_Header));
    }
  }

  public void writeBytes(PCLStream out) {
    // The files are written in the order they were added.
    for (ByteHolder holder : m_Bytes) {
      out.add(getBytes(holder));
    }
  }

  private byte[] getBytes(ByteHolder holder) {
    // A file is read at most once when loading succeeds. After a failed read the bytes stay null,
    // so the next call tries again, and this call returns null.
    if (holder.bytes == null) {
      try {
        holder.bytes = FileUtil.loadBytes(new File(holder.name));
      }
      catch (IOException e) {
        m_Log.error("Can't load font bytes from " + holder.name);
      }
    }
    return holder.bytes;
  }

  private static class ByteHolder {

    public String name;
    public byte[] bytes;

    public ByteHolder(String name) {
      this.name = name;
    }
  }

  private List<ByteHolder> m_Bytes = new ArrayList<ByteHolder>();
  private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PCLFont.class);
}
