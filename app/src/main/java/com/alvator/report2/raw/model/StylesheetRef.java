/*
 * Refers to a stylesheet by name and exposes that name through an index-based property interface.
 * A static table of names and types, built once in the static block, maps each property index
 * (minus m_IndexOffset) to the name field. Getters fall back from the local value to the default.
 * Setters trim the name and drop the cached resolved file, so any change of name forces the file
 * to be found again.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.repository.RMLFileObject;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

public class StylesheetRef implements IBean, PropertyImplementor
{
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(StylesheetRef.class);
  protected static void logError(String msg){
    m_Log.error(msg);
  }
  protected static void logError(String msg, Throwable ex){
    m_Log.error(msg, ex);
  }
  protected static void logInfo(String msg){
    m_Log.info(msg);
  }

  public static boolean isHidden(String name){
    return false;
  }

  public String getTagName(){
    return "stylesheet-ref";
  }
  protected boolean m_IsLoaded;
  public void loaded(){
    m_IsLoaded = true;
  }

  public void dispose(){
  }
  public void copyAttrs(Element el){
    // The attribute is written only when a name was set locally.
    if (m_Name != null)
      el.setAttribute("name", m_Name);
  }
  /**
   * Only the resolved file is carried over, so the copy's name stays null until it is set.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    StylesheetRef ret = (StylesheetRef)(getClass().newInstance()) ;
    ret.m_File = m_File ;
    return ret ;
  }

  @Override
  public String toString(){
    // This returns the raw field, so an unset name gives null rather than getName's default.
    return m_Name;
  }

  public RMLFileObject getFile() {
    return m_File;
  }

  public void setFile(RMLFileObject obj){
    m_File = obj;
  }
  /**
   * Each property with no local value gets its default, and every default here is null. For an
   * unset name this calls setPropertyValue(0, null), which keeps the name null but clears m_File.
   */
  public void cacheProperties(){
    int len = getPropertyCount();
    for( int i = 0; i < len; i++){
      if( getLocalPropertyValue( i ) == null)
        setPropertyValue( i, getDefaultPropertyValue( i ));
    }
  }

  public String getName()
  {
    // The default is always null here, so an unset name still returns null.
    if( m_Name != null )
      return m_Name ;
    else
      return (String)getDefaultPropertyValue(StylesheetRef.m_IndexOffset + 1 - 1);
  }

  public void setName( String name )
  {
    m_Name = name;
      // For example, "  base  " is stored as "base". Clearing m_File ties the resolved file to the
      // name it was resolved for.
      if( m_Name != null ) { m_Name = m_Name.trim(); }
    m_File = null;
  }

  public void getPropertyNames(Set<Name> target){
    target.addAll( Arrays.asList(StylesheetRef.m_PropertyNames));
  }

  public int getPropertyCount()
  {
    return StylesheetRef.m_IndexOffset + StylesheetRef.m_PropertyNameStrings.length  ;
  }

  public static int getStaticPropertyCount(){
    return StylesheetRef.m_IndexOffset + StylesheetRef.m_PropertyNameStrings.length  ;
  }

  public int getPropertyIndex( String name ){
    int ix = BeanUtil.indexOf( name, StylesheetRef.m_PropertyNameStrings);
    // Lookup is by name string, so "StylesheetRef.Name" gives 0 + m_IndexOffset. Unknown names
    // throw here, while getPropertyValue(Name) returns null for them.
    if( ix < 0 ) { throw new IllegalArgumentException("Name: " + name + " not found in " + getClass().getName()); }
    return ix + m_IndexOffset ;
  }

  public Property getProperty( Name name ){
    int ix = BeanUtil.indexOf( name.getName(), StylesheetRef.m_PropertyNameStrings);
    if( ix < 0 ) { throw new IllegalArgumentException("Name: " + name.getName() + " not found in " + getClass().getName()); }
    ix += StylesheetRef.m_IndexOffset ;
    return new Property(this, ix);
  }

  public Name getPropertyName( int ix )
  {
    // An index outside the table throws ArrayIndexOutOfBoundsException.
    return StylesheetRef.m_PropertyNames[ ix - m_IndexOffset ];
  }

  public PropertyType getPropertyType( int ix )
  {
    return StylesheetRef.m_PropertyTypes[ ix - m_IndexOffset ];
  }


  public void setPropertyValue( int ix, Object val )
  {
    try {
      // The message of any error below shows this rebased index.
      ix -= m_IndexOffset;
      switch(ix)
      {
        case 0:
          m_Name = (String)val;
          if( m_Name != null ) { m_Name = m_Name.trim(); }
          m_File = null;
            break ;
        // This exception is itself caught below and wrapped again.
        default: throw new IllegalArgumentException("No such property index: " +
                                                    ix + " in " + getClass());
      }
    } catch( Exception ex ) {
      // Any failure, including a bad cast, is rethrown as IllegalArgumentException; a null val
      // is reported with a null class.
      throw new IllegalArgumentException("Error setting " + ix + " with " + val + "(" + (val == null ? null : val.getClass()) + ") : " + ex );
    }
  }

  public Object getPropertyValue( Name name )
  {
    int ix = BeanUtil.indexOf( name.getName(), StylesheetRef.m_PropertyNameStrings);
    if( ix < 0 ) { return null; }
    return getPropertyValue( ix + StylesheetRef.m_IndexOffset );
  }

  public Object getPropertyValue( int ix )
  {
    Object val = getLocalPropertyValue( ix );
    if( val == null ) { val = getDefaultPropertyValue( ix ); }
    return val ;
  }

  public boolean isLocalPropertyValue( int ix ) {
    return false ;
  }

  public boolean isPropertyEditable( int ix ){
    return true ;
  }

  protected Object getLocalPropertyValue( int ix )
  {
    switch( ix - m_IndexOffset )
    {
      case 0 : return m_Name;
     default : throw new IllegalArgumentException("No such property index " + ix  + " in " + getClass());
   }
  }

  protected Object getDefaultPropertyValue( int ix )
  {
    return null;
  }

  static private String[] m_PropertyNameStrings  =
  {
     ("StylesheetRef.Name").intern()
  };

  static private String[] m_PropertyTypeStrings  =
  {
     "String"
  };

  /**
   * The field is never assigned here, so it keeps Java's default of 0 and index 0 is the name.
   */
  static private int m_IndexOffset;
  static private Name[] m_PropertyNames ;
  static private PropertyType[] m_PropertyTypes ;
  static {
    // A failure is only logged, which leaves the arrays null or partly filled, so later name or
    // type lookups can fail.
    try {
      final int len = m_PropertyNameStrings.length ;
      m_PropertyNames = new Name[ len ] ;
      m_PropertyTypes = new PropertyType[ len ] ;
      for( int i = 0; i < len; i++ ) {
        m_PropertyNames[ i ] = BeanUtil.getName(m_PropertyNameStrings[i]) ;
        m_PropertyTypes[ i ] = BeanUtil.getType(m_PropertyTypeStrings[i]) ;
      }
    } catch( Throwable ex ) {
      logError("Error in property initialization", ex);
    }
  }
  public static int getIndexOffset() { return m_IndexOffset; }

  public StylesheetRef deepCopy(){
    StylesheetRef ret = new StylesheetRef() ;
    copyInto( ret ) ;
    return ret ;
  }

  protected void copyInto( StylesheetRef dest ) {
    dest.m_Name = m_Name;
    dest.m_File = m_File;
  }

  protected String m_Name;
  protected transient RMLFileObject m_File;
}
