/*
 * Collects a multi-page output in memory. newPage or addGlint adds an EyeGlint, a GlintOutput that
 * writes into its own byte buffer, while shared resources build up in one Eye-wide buffer. Pages
 * are numbered from 1 on read and can be returned as bytes or replayed into another IGlint through
 * GlintInput. Each page's init widens the overall size to the largest width and height seen, and
 * getByteCount sums the resource buffer and every page buffer.
 */
package com.alvator.glint;

import com.alvator.glint.midp.MIDPResourceManager;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Eye is an implementation of IEye. Each page created is written into a
 * separate byte array.
 */
public class Eye
   implements IEye, EyeConstants {

   public Eye(
      String name,
      boolean shareImages){
      m_Name = name;
      m_ShareImages = shareImages;
      m_Size = new Dimension(0, 0);
      m_Resources = new ByteArrayOutputStream();
      // This manager writes into m_Resources, the buffer that getResources(0) later returns.
      m_ResourceManager = new ResourceManager(m_Resources);
      m_Glints = new ArrayList<EyeGlint>();
   }

   public ResourceManager getResourceManager(){
      return m_ResourceManager;
   }

   public String getName(){
      return m_Name;
   }

   public IGlint newPage()
      throws IOException {
      EyeGlint glint = new EyeGlint();
      m_Glints.add(glint);
      return glint;
   }

   public void setSize(
      Dimension size){
      m_Size = size;
   }

   public void setResources(
      byte[] resources)
      throws IOException {
      // Appends rather than replaces, so a second call adds its bytes after the first.
      m_Resources.write(resources);
   }

   public void addGlint(
      byte[] glint)
      throws IOException {
      // Wraps an already encoded page; any later output to that glint is appended after these
      // bytes.
      m_Glints.add(new EyeGlint(glint));
   }

   public void setTick(
      TOC tick){
      m_Tick = tick;
   }

   public TOC getTick(){
      return m_Tick;
   }

   public void setPrintAttributes(
      PrintAttributes attributes){
      m_PrintAttributes = attributes;
   }

   public PrintAttributes getPrintAttributes(){
      return m_PrintAttributes;
   }

   public void close()
      throws IOException {
   }

   public int getWidth(){
      return m_Size.width;
   }

   public int getHeight(){
      return m_Size.height;
   }

   public byte[] getResources(
      int index){
      if(index != 0){
         // All resources live in one buffer, so index 0 is the only valid one and getResourceCount
         // reports 1.
         throw new IllegalArgumentException("Only a single resource [0] supported");
      }
      return m_Resources.toByteArray();
   }

   public int getResourceCount(){
      return 1;
   }

   public void getResources(
      int index,
      IGlint glint){
      GlintInput.read(new ByteArrayInputStream(getResources(index)), false, glint);
   }

   public void getResources(
      IGlint glint){
      GlintInput.read(new ByteArrayInputStream(getResources(0)), false, glint);
   }

   public int getPageCount(){
      return m_Glints.size();
   }

   public byte[] getPage(
      int pageNum){
      // Page numbers start at 1; page 0, or any number past getPageCount, throws
      // IndexOutOfBoundsException.
      return m_Glints.get(pageNum - 1).toByteArray();
   }

   public void getPage(
      int pageNum,
      IGlint glint){
      GlintInput.read(new ByteArrayInputStream(getPage(pageNum)), true, glint);
   }

   public PageSetup getPageSetup(
      int pageNum){
      EyeGlint glint = m_Glints.get(pageNum - 1);
      // Uses the width, height and orientation the page recorded through GlintOutput.
      return new PageSetup(glint.getWidth(), glint.getHeight(), glint.getOrientation());
   }

   public int getByteCount(){
      int size = m_Resources.size();
      for(EyeGlint glint: m_Glints){
         size += glint.getByteCount();
      }
      return size;
   }

   protected class EyeGlint
      extends GlintOutput {
      public EyeGlint() {
         // m_BAOS is set by its field initializer before this body runs, so the stream wraps a
         // ready buffer.
         m_Out = new DataOutputStream(m_BAOS);
         initResourceManager();
      }

      public EyeGlint(
         byte[] buffer)
         throws IOException {
         // The old bytes are written before the stream is created, so new writes follow them.
         m_BAOS.write(buffer);
         m_Out = new DataOutputStream(m_BAOS);
         initResourceManager();
      }

      public void init(
         int width,
         int height,
         int orientation){
         // Updates the shared Dimension in place, keeping the Eye's size at the maximum over all
         // initialized pages.
         Eye.this.m_Size.width = Math.max(Eye.this.m_Size.width, width);
         Eye.this.m_Size.height = Math.max(Eye.this.m_Size.height, height);
         super.init(width, height, orientation);
      }

      public void initResourceManager(){
         // With sharing, the page uses the Eye-wide manager that writes into m_Resources;
         // otherwise a new ResourceManager writes into this page's own stream and is combined with
         // the shared one in a MIDPResourceManager.
         if(Eye.this.m_ShareImages){
            m_ResourceManager = Eye.this.m_ResourceManager;
         }else{
            ResourceManager resources = new ResourceManager(m_Out);
            m_ResourceManager = new MIDPResourceManager(Eye.this.m_ResourceManager, resources);
         }
      }

      public int getWidth(){
         return m_Width;
      }

      public int getHeight(){
         return m_Height;
      }

      public int getOrientation(){
         return m_Orientation;
      }

      public int size(){
         return m_BAOS.size();
      }

      public byte[] toByteArray(){
         return m_BAOS.toByteArray();
      }

      public int getByteCount(){
         return m_BAOS.size();
      }

      private final ByteArrayOutputStream m_BAOS = new ByteArrayOutputStream();
   }

   protected final String m_Name;
   protected final boolean m_ShareImages;
   protected Dimension m_Size;
   protected ByteArrayOutputStream m_Resources;
   protected ResourceManager m_ResourceManager;
   protected List<EyeGlint> m_Glints;
   protected TOC m_Tick;
   protected PrintAttributes m_PrintAttributes;
}
