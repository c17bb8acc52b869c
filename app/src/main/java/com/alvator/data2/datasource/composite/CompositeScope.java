/*
 * Rhino scope that exposes each GO of a composite to scripts as a variable named by the GO's text.
 * The name-to-GO map is captured once in the constructor, so GOs added afterwards are not visible.
 * On the first has or get of a GO name, HasAction builds a DataTable from that GO's data source
 * inside doPrivileged and caches it in m_Properties, and later lookups read the cache. Names that
 * are neither cached nor GO names fall through to the ordinary ScriptableObject properties.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataTable;
import com.alvator.data2.IDataSource;
import com.alvator.ensemble.canvas.InOutGO;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class CompositeScope extends ScriptableObject {

    public CompositeScope( CompositeDataSource parent )
    {
        m_Composite = parent;
        m_GOMap = m_Composite.getGOMap();
    }
    
    public String getClassName()
    {
        return "CompositeScope";
    }
    
    @Override
    public boolean has( String name, Scriptable start )
    {
        if (localHas( name, start ))
            return true;
        
        return super.has( name, start );
    }

    private boolean localHas( String name, Scriptable start )
    {
        if (m_Properties.containsKey( name ))
            return true;
        
        // Returns true even when HasAction could not load data; get then yields null for that
        // name.
        if (m_GOMap.containsKey( name )) {
            // load the GO's data into m_Properties on first access
            AccessController.doPrivileged( new HasAction( name ) );
            return true;
        }
        
        return false;
    }

    @Override
    public Object get( String name, Scriptable start )
    {
        if (localHas( name, start )) {
            Object o = m_Properties.get( name );
            // A Character becomes a one-character String, and a BigDecimal is wrapped by the
            // current Context's WrapFactory. This requires a Rhino Context to be active on the
            // calling thread.
            if (o instanceof Character)
                o = String.valueOf( ((Character) o).charValue() );
            else if (o instanceof BigDecimal) {
                Context context = Context.getCurrentContext();
                o = context.getWrapFactory().wrap( context, this, o, null );
            }
            return o;
        }
        
        return super.get( name, start );
    }

    @Override
    public void put( String name, Scriptable start, Object value )
    {
        // Only names already in the cache are overwritten here. New names, and GO names not yet
        // loaded, go to the base properties.
        if (m_Properties.containsKey( name ))
            m_Properties.put( name, value );
        else
            super.put( name, start, value );
    }
    
    public void addProperty( String name, Object value )
    {
        m_Properties.put( name, value );
    }

    public void removeProperty( String name )
    {
        m_Properties.remove( name );
    }

    private CompositeDataSource m_Composite;
    private Map<String,InOutGO> m_GOMap;
    private Map<String,Object> m_Properties = new HashMap<String,Object>();
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger( CompositeScope.class );
    
    private class HasAction implements PrivilegedAction<Boolean>
    {
        public HasAction( String goname )
        {
            m_Name = goname;
        }
        
        /**
         * A null data source or any exception gives FALSE; exceptions are logged rather than
         * thrown, and localHas ignores the result.
         */
        public Boolean run()
        {
            try {
                InOutGO go = m_GOMap.get( m_Name );
                IDataSource ds = m_Composite.getDataSource( go );
                if (ds != null) {
                    DataTable dt = DataTable.build( ds );
                    m_Properties.put( m_Name, dt );
                    return Boolean.TRUE;
                }
            }
            catch (Exception ex) {
                m_Log.error( "Can't load DataSource for GO \"" + m_Name + "\": " + ex, ex );
            }
            return Boolean.FALSE;
        }

        private final String m_Name;
    }
}
