package com.alvator.map.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.util.FileUtil;

/**
 * This is the Shapefile Bean.
 */
public class Shapefile
extends MapSource
implements IBean {

  public static boolean isHidden(String p_name) {
    return false;
  }

  /**
   * Return tag name
   */
  public String getTagName() {
    return "shapefile";
  }

  /**
   * invoked after bean is loaded into memory.
   */
  public void loaded() {
    super.loaded();
  }

  /**
   * Invoked when bean is going to be removed from memory.
   */
  public void dispose() {
  }

  /**
   * Copy my attributes into given element.
   */
  public void copyAttrs(Element p_elm) {
    // shp-url is set before the base MapSource attributes are added.
    if (m_SHP != null) {
      p_elm.setAttribute("shp-url", m_SHP);
    }

    super.copyAttrs(p_elm);
  }

  /**
   * Return shallow copy of me.
   */
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // The cast relies on MapSource.shallowCopy returning an instance of this class.
    Shapefile cp = (Shapefile)super.shallowCopy();
    cp.m_SHP = m_SHP;
    return cp;
  }

  /**
   * Return the configuration, which is the shp file location.
   */
  public String getConfig() {
    // getConfig and setConfig read and write the same field as getSHP and setSHP.
    return m_SHP;
  }

  /**
   * Set the configuration, which is the shp file location.
   */
  public void setConfig(String p_file) {
    m_SHP = p_file;
  }

  /**
   * Return full dbf file path.
   * e.g. repository:copied/x.dbf
   */
  public String getDBF() {
    String dbf = null;

    // Returns null when no shp location has been set.
    if (m_SHP == null) { return null; }

    // For example, "copied/x.shp" becomes "repository:copied/x.dbf". A path that already starts
    // with "repository:" is not prefixed twice.
    dbf = FileUtil.setExtension(m_SHP, ".dbf");
    if (!dbf.startsWith("repository:")) {
      dbf = "repository:" + dbf;
    }

    return dbf;
  }

  public String getSHP() {
    return m_SHP;
  }
  public void setSHP(String p_shp) {
    m_SHP = p_shp;
  }

  /**
   * Return a deep copy of me.
   */
  public Shapefile deepCopy() {
    Shapefile copy = new Shapefile();
    copyInto(copy);
    return copy;
  }

  /**
   * Copy my attributes into given Shapefile.
   */
  protected void copyInto(Shapefile p_cp) {
    super.copyInto(p_cp);
    // Runs after the base copy so that MapSource fields and the shp location are both carried
    // over.
    p_cp.m_SHP = m_SHP;
  }

  protected String m_SHP;
}
