/*
 * Extends the XY chart UI with a camera position held as three doubles. shallowCopy and deepCopy
 * both carry the three coordinates over, in addition to what XYUi copies. loaded is left entirely
 * to XYUi.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class XY3dUi extends XYUi
  implements IBean
{
   
    /**
     * Returns false for every property name.
     */
    public static boolean isHidden (String propertyName)
    {
        return false;        
    }
    
    @Override
    public String getTagName ()
    {
        return "xy-3d-ui";
    } // getTagName
    
    @Override
    public void loaded ()
    {
        super.loaded ();
    } // loaded
    
    @Override
    public void dispose ()
    {
    } // dispose
    
    @Override
    public void copyAttrs (Element element)
    {
        super.copyAttrs (element);
    } // copyAttrs

    @Override
    public Object shallowCopy ()
      throws InstantiationException,
             IllegalAccessException
    {
       // The doubles are copied by value, so later changes to either object's camera stay
       // separate.
       XY3dUi copy =
         (XY3dUi)super.shallowCopy ();
       
       copy.m_CameraX =
         m_CameraX;
       copy.m_CameraY =
         m_CameraY;
       copy.m_CameraZ =
         m_CameraZ;

       return copy;
    } // shallowCopy
    
    public double getCameraX ()
    {
        return m_CameraX;
    }
    public void setCameraX (double cameraX)
    {
        m_CameraX = cameraX;
    }
    
    public double getCameraY ()
    {
        return m_CameraY;
    }
    public void setCameraY (double cameraY)
    {
        m_CameraY = cameraY;
    }
    
    public double getCameraZ ()
    {
        return m_CameraZ;
    }
    public void setCameraZ (double cameraZ)
    {
        m_CameraZ = cameraZ;
    }
    
    @Override
    public XY3dUi deepCopy ()
    {
        // Built with the no-argument constructor, then filled by copyInto. That method runs XYUi's
        // copy first and then sets the three coordinates.
        XY3dUi copy =
          new XY3dUi ();
        copyInto (copy);
        return copy;
    } // deepCopy
    
    protected void copyInto (XY3dUi copy)
    {
        super.copyInto (copy);
        
        copy.m_CameraX =
          m_CameraX;
        copy.m_CameraY =
          m_CameraY;
        copy.m_CameraZ =
          m_CameraZ;
    } // copyInto
    
    /**
     * As Java fields with no initializer, these start at 0.0 until a setter or the parser assigns
     * them.
     */
    protected double m_CameraX;
    protected double m_CameraY;
    protected double m_CameraZ;

} // XY3dUi
