/*
 * Holds one model element and an ordered list of View children. loaded and dispose pass through to
 * the model and to each view. deepCopy builds a new ModelView whose model and views are deep
 * copies. getViewList and setViewList hand out and replace the live list itself, not a copy.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ModelView extends RawElement
  implements IBean


{
  public static boolean isHidden(String name)
  {
    return false;
  }

  public String getTagName()
  {
    return "model-view";
  }

  public void loaded()
  {
    super.loaded();
    if (m_Model != null)
      m_Model.loaded();
    for (IBean bean : m_View)
      bean.loaded();
  }

  public void dispose()
  {
    if (m_Model != null)
    {
      if (m_Model != null)
        m_Model.dispose();
      m_Model = null;
    }
    if (m_View != null)
      for (IBean bean : m_View)
        bean.dispose();
    // After dispose, both the model and the view list are null. The view methods then throw
    // NullPointerException until setViewList supplies a new list.
    m_View = null;
  }

  public void copyAttrs(Element e)
  {
    super.copyAttrs(e);
  }

  /**
   * The cast only checks that the base copy is a ModelView. The result is still returned as
   * Object.
   */
  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
     return (ModelView)super.shallowCopy();
  }

  protected RawElement m_Model;

  public RawElement getModel()
  {
    return m_Model;
  }

  public void setModel(RawElement o)
  {
    m_Model = o;
  }

  public void addView(View o)
  {
    m_View.add(o);
  }

  public void addView(int index, View o)
  {
    m_View.add(index, o);
  }

  public void addAllViews(Collection<View> c)
  {
    m_View.addAll(c);
  }

  public int indexOfView(View o)
  {
    return m_View.indexOf(o);
  }

  public void removeView(View o)
  {
    m_View.remove(o);
  }

  public void removeAllViews(Collection c)
  {
    m_View.removeAll(c);
  }
  public void removeAllViews()
  {
    m_View.clear();
  }
  public View getView(int index)
  {
    return m_View.get(index);
  }
  public int getViewCount()
  {
    return m_View.size();
  }
  public Iterator<View> getViewIterator()
  {
    return m_View.iterator();
  }
  public List<View> getViewList()
  {
    return m_View;
  }
  public void setViewList(List<View> list)
  {
    m_View = list;
  }
  protected List<View> m_View = new ArrayList<View>();

  public ModelView deepCopy()
  {
    ModelView y = new ModelView();
    
    copyInto(y);
    
    return y;
  }


  protected void copyInto(ModelView y)
    
  {
    super.copyInto(y);

    if (m_Model != null)
      y.m_Model = m_Model.deepCopy();

    // The copy gets a fresh list, so adding copies never changes the source's list. Each view is
    // copied with its own deepCopy, in the same order.
    y.m_View = new ArrayList<View>();
    for (View o : m_View)
      y.addView(o.deepCopy());

  }

  
}
