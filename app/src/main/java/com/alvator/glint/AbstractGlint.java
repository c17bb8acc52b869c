/*
 * Keeps deduplicating registries of fonts, colors, images and pens, plus a list of strings, and
 * hands out ids that are indexes into those lists; the get methods turn an id back into the stored
 * object. Each define method builds a key and looks it up in a map. On a miss it wraps the current
 * list size as the new id before appending, so ids count up from 0 for each kind. The origin and
 * drawing methods have empty bodies here and record or draw nothing.
 */
package com.alvator.glint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  AbstractGlint is a minimal implementation of an IGlint.
 */
public abstract class AbstractGlint
   implements IGlint {

   /**
    * Registers NONE first, so Color.NONE gets color id 0 and Pen.NONE gets pen id 0; both methods
    * are final, so a subclass cannot alter this step, which runs before the subclass's own fields
    * are set.
    */
   public AbstractGlint(){
      defineColor(Color.NONE);
      definePen(Pen.NONE);
   }

   public FontId defineFont(
      Font font) {
      // Fonts with equal name, size and style share one id; a font named Serif with size 12 and
      // style 1 keys as "Serif|12|1".
      String key = getKey(font);
      FontId id = m_FontMap.get(key);
      if(id == null){
         // Taking the size before adding makes the new id equal the index the font will occupy in
         // m_FontList.
         id = new FontId(m_FontList.size());
         m_FontMap.put(key, id);
         m_FontList.add(font);
      }
      return id;
   }

   public final ColorId defineColor(
      Color color) {
      String key = getKey(color);
      ColorId id = m_ColorMap.get(key);
      if(id == null){
         id = new ColorId(m_ColorList.size());
         m_ColorMap.put(key, id);
         m_ColorList.add(color);
      }
      return id;
   }

   public ImageId defineImage(
      Image image) {
      // images with an id are shared by that id, others by the image itself
      String key = image.getId();
      // The id string and the Image object go into the same map, so this lookup key must match the
      // branch used in the put below; an Image without an id is matched through the map's equals
      // and hashCode on Image.
      ImageId id = m_ImageMap.get(key != null ? key : image);
      if(id == null){
         id = new ImageId(m_ImageList.size());
         if(key != null){
            m_ImageMap.put(key, id);
         }else{
            m_ImageMap.put(image, id);
         }
         m_ImageList.add(image);
      }
      return id;
   }

   public final PenId definePen(
      Pen pen){
      String key = getKey(pen);
      PenId id = m_PenMap.get(key);
      if(id == null){
         id = new PenId(m_PenList.size());
         m_PenMap.put(key, id);
         m_PenList.add(pen);
      }
      return id;
   }

   /**
    * Strings are not deduplicated: each call appends an empty placeholder and returns a new id,
    * and setString later fills that slot in place.
    */
   public StringId defineString(){
      StringId id = new StringId(m_StringList.size());
      m_StringList.add("");
      return id;
   }

   public void setString(
      StringId id,
      String string){
      // An id whose index is at or past the list size throws IndexOutOfBoundsException.
      m_StringList.set(id.id, string);
   }

   public Font getFont(
      FontId id){
      // Ids are plain list indexes, so an out-of-range id throws IndexOutOfBoundsException, and an
      // id from another instance resolves to whatever sits at that index here.
      return m_FontList.get(id.id);
   }

   public Color getColor(
      ColorId id){
      return m_ColorList.get(id.id);
   }

   public Image getImage(
      ImageId id){
      return m_ImageList.get(id.id);
   }

   public Pen getPen(
      PenId id){
      return m_PenList.get(id.id);
   }

   public String getString(
      StringId id){
      return m_StringList.get(id.id);
   }

   public int getFontCount(){
      return m_FontList.size();
   }

   public int getImageCount(){
      return m_ImageList.size();
   }

   public int getColorCount(){
      return m_ColorList.size();
   }

   public int getPenCount(){
      return m_PenList.size();
   }

   /**
    * Empty: this and every drawing call below leave the registries and any output untouched in
    * this class.
    */
   public void offsetOrigin(
      int x,
      int y){
   }

   public void setOrigin(
      int x,
      int y){
   }

   public void drawLine(
      PenId penId,
      int xa,
      int ya,
      int xb,
      int yb){
   }

   public void drawPolyline(
      PenId penId,
      int[] x,
      int[] y){
   }

   public void drawRect(
      PenId penId,
      ColorId colorId,
      int x,
      int y,
      int width,
      int height){
   }

   public void drawRoundRect(
      PenId penId,
      ColorId colorId,
      int x,
      int y,
      int width,
      int height,
      int arcWidth,
      int arcHeight){
   }

   public void drawEllipse(
      PenId penId,
      ColorId colorId,
      int x,
      int y,
      int width,
      int height){
   }

   public void drawPolygon(
      PenId penId,
      ColorId colorId,
      int[] x,
      int[] y){
   }

   public void drawImage(
      ImageId imageId,
      int x,
      int y){
   }

   public void drawScaledImage(
      ImageId imageId,
      int x,
      int y,
      int width,
      int height){
   }

   public void drawSubImage(
      ImageId imageId,
      int x,
      int y,
      int sx,
      int sy,
      int sWidth,
      int sHeight){
   }

   public void drawScaledSubImage(
      ImageId imageId,
      int x,
      int y,
      int width,
      int height,
      int sx,
      int sy,
      int sWidth,
      int sHeight){
   }

   public void drawText(
      FontId fontId,
      ColorId colorId,
      int x,
      int y,
      int justification,
      String text){
   }

   public void drawRotatedText(
      FontId fontId,
      ColorId colorId,
      int x,
      int y,
      int angle,
      int baseline,
      String text){
   }

   private String getKey(
      Font font){
      StringBuffer buffer = new StringBuffer();
      buffer.append(font.getName());
      buffer.append('|');
      buffer.append(font.getSize());
      buffer.append('|');
      buffer.append(font.getStyle());
      return buffer.toString();
   }

   private String getKey(
      Color color){
      // NONE is matched by identity and keyed as "None" rather than by its getRGB value of 0, so
      // it stays apart from the numeric keys used for every other color.
      if(color == Color.NONE){
         return "None";
      }
      // getRGB includes alpha in the high byte; opaque red gives -65536.
      return Integer.toString(color.getRGB());
   }

   private String getKey(
      Pen pen){
      // Pens match on color RGB, width and style together; an opaque black pen of width 20 and
      // style 0 keys as "-16777216|20|0".
      StringBuffer buffer = new StringBuffer();
      buffer.append(pen.getColor().getRGB());
      buffer.append('|');
      buffer.append(pen.getWidth());
      buffer.append('|');
      buffer.append(pen.getStyle());
      return buffer.toString();
   }

   /**
    * Each map pairs with the list of the same kind: its values are indexes into that list, and the
    * define methods update both together.
    */
   protected final Map<String, FontId> m_FontMap = new HashMap<>();
   protected final Map<String, ColorId> m_ColorMap = new HashMap<>();
   protected final Map<Object, ImageId> m_ImageMap = new HashMap<>();
   protected final Map<String, PenId> m_PenMap = new HashMap<>();
   protected final List<Font> m_FontList = new ArrayList<>();
   protected final List<Color> m_ColorList = new ArrayList<>();
   protected final List<Image> m_ImageList = new ArrayList<>();
   protected final List<Pen> m_PenList = new ArrayList<>();
   /**
    * Has no map: strings are reached only through the ids defineString returns.
    */
   protected final List<String> m_StringList = new ArrayList<>();
}
