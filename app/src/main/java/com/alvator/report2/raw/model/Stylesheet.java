/*
 * Holds a stylesheet's Style beans keyed by name, along with the file and resource provider the
 * sheet came from. Each style is added one at a time; the style takes this sheet as its parent,
 * and listeners get a "Stylesheet.Style" change notification. loaded and dispose pass on to every
 * style. After dispose the map is null, so neither loaded nor any style accessor may be called.
 * Copies share the file and provider, and deepCopy also duplicates each style.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IAdaptable;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.IStyleManager;
import com.alvator.report2.raw.StylesheetManager;
import com.alvator.repository.RMLFileObject;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Stylesheet implements IBean, ChangeNotifier, IAdaptable
{
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Stylesheet.class);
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
    return "stylesheet";
  }
  protected boolean m_IsLoaded;
  public void loaded(){
    m_IsLoaded = true;
    Iterator it = m_Style.values().iterator();
    while (it.hasNext()) {
      ((IBean)it.next()).loaded();
    }
  }

  public void dispose(){
    if (m_Style != null) {
      Iterator it = m_Style.values().iterator();
      while (it.hasNext())
        ((IBean)it.next()).dispose();
    }
    m_Style = null ;
  }
  public void copyAttrs(Element el){
  }
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    // newInstance needs an accessible no-argument constructor. The copy keeps the field's fresh
    // empty map, so it shares the file and provider but holds no styles.
    Stylesheet ret = (Stylesheet)(getClass().newInstance()) ;
    ret.m_FileObject = m_FileObject ;
    ret.m_ResourceProvider = m_ResourceProvider ;
    return ret ;
  }


  @Override
  public <T> T getAdapter(Class<T> adapterType){
    // Each IStyleManager request wraps this sheet in a new StylesheetManager. An unset provider
    // gives null, and so does any other adapter type.
    if (adapterType == IResourceProvider.class)
    { return adapterType.cast(m_ResourceProvider); }
    else if (adapterType == IStyleManager.class)
    { return adapterType.cast(new StylesheetManager(this)); }
    else if (adapterType == IAdaptable.class)
    { return adapterType.cast(this); }
    return null;
  }

  /**
   * The style is keyed by its name at the time it is added, so a second style with the same name
   * replaces the first in the map.
   */
  public void addStyle(Style bean){
    String name = bean.getName();
    m_Style.put(name, bean);
    bean.setParent(this);
    notifyChanged("Stylesheet.Style");
  }

  public void removeStyle(Style bean){
    String name = bean.getName();
    m_Style.remove(name);
    bean.setParent(null);
    notifyChanged("Stylesheet.Style");
  }

  public Style getStyle(String name) {
    return m_Style.get(name);
  }

  public Iterator<Style> getStyleIterator(){
    return m_Style.values().iterator();
  }

  public int getStyleCount(){
    return m_Style.size();
  }

  /**
   * The live map is returned, so edits made through it skip setParent and notifyChanged.
   */
  public Map<String, Style> getStyleMap() {
    return m_Style;
  }

  public void setStyleMap(Map<String, Style> value){
    m_Style = value;
    notifyChanged("Stylesheet.Style");
  }

  public RMLFileObject getFileObject () {
    return m_FileObject ;
  }

  public void setFileObject ( RMLFileObject fo ) {
    m_FileObject = fo ;
  }

  public IResourceProvider getResourceProvider() {
    return m_ResourceProvider;
  }

  public void setResourceProvider(IResourceProvider resourceProvider) {
    m_ResourceProvider = resourceProvider;
  }
  protected Map<String, Style> m_Style = new HashMap<String, Style>();
  protected transient RMLFileObject m_FileObject;
  protected transient IResourceProvider m_ResourceProvider;
  /**
   * The set is created on the first add and set back to null when the last listener leaves, so
   * notifyChanged does nothing while nobody listens.
   */
  private Set<ChangeListener> m_ChangeListeners ;
  public void addChangeListener(ChangeListener listener) {
    if( m_ChangeListeners == null ) {
      m_ChangeListeners = new HashSet<ChangeListener>() ;
    }
    m_ChangeListeners.add(listener);
  }

  /**
   * This needs an earlier addChangeListener, because the set is null until then.
   */
  public void removeChangeListener(ChangeListener listener) {
    m_ChangeListeners.remove(listener);
    if( m_ChangeListeners.size() == 0 ) {
      m_ChangeListeners = null ;
    }
  }

  public void notifyChanged(String property) {
    if( m_ChangeListeners != null ) {
      for(ChangeListener listener : m_ChangeListeners ) {
    	  listener.beanChanged(this, property);
      }
    }
  }


  public Stylesheet deepCopy(){
    Stylesheet ret = new Stylesheet() ;
    copyInto( ret ) ;
    return ret ;
  }

  protected void copyInto( Stylesheet dest ) {
    dest.m_FileObject = m_FileObject ;
    dest.m_ResourceProvider = m_ResourceProvider ;
    dest.m_Style = new HashMap<String, Style>();
    for( java.util.Map.Entry<String, Style> entry : m_Style.entrySet() ) {
      // addStyle makes dest the parent of each copy. dest has no listeners yet, so its
      // notifications reach no one.
      dest.addStyle(entry.getValue().deepCopy());
    }
  }

}
