/*
 * Represents a data source assembled from a diagram, where graphic objects (InOutGO) map to the
 * data sources behind them and data-store objects map separately to DataStore entries. When data
 * is pushed, a CompositeScope built from this source goes onto the shared JavaScript engine, the
 * optional composite script runs, and the result source set through setResult sends its records to
 * the listener. The scope is popped in a finally block, so it ends with the push. The schema comes
 * from the result source when one is set, and otherwise from the stored schema. The name,
 * description and script setters call setDirty only when the value actually changes.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.BasicSecurity;
import com.alvator.arch.CachedFile;
import com.alvator.arch.IAdaptable;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.IDirtyState;
import com.alvator.arch.ISecurity;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.NullDataSource;
import com.alvator.ensemble.canvas.CompositeDiagram;
import com.alvator.ensemble.canvas.DataStoreGO;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.ResultGO;
import com.alvator.ensemble.ds.DSBuilder;
import com.alvator.js.JavaScriptEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompositeDataSource implements IDataSource, IDirtyState, ChangeListener {

    public String getName() {
        return m_Name;
    }

    /**
     * Returns this object for IAdaptable and IDirtyState, this instance's own cached-file and
     * security objects for their interfaces, and null for any other type.
     */
    public <T> T getAdapter( Class<T> type )
    {
        if (type == IAdaptable.class)
            return type.cast( this );
        if (type == IDirtyState.class)
            return type.cast( this );
        if (type == ICachedFile.class)
            return type.cast( m_CachedFile );
        if (type == ISecurity.class)
            return type.cast( m_Security );
        return null;
    }

    /**
     * Hands this composite to a DSBuilder and builds from the given GO through buildSpecial.
     */
    public void rebuildFromDiagram(InOutGO go) {
        new DSBuilder( this ).buildSpecial( go );
    }

    /**
     * Clears both lookup maps, whereas removeAllDataStores clears only the data-store map.
     */
    public void init() {
        m_DataStores.clear();
        m_GO2DS.clear();
    }

    public String getDescription() {
        return m_Description;
    }

    public void setName(String name) {
        // The assert is checked only when assertions are enabled; a null name with assertions off
        // throws NullPointerException at the equals call.
        assert (name != null) : "name may not be null";
        if (!name.equals( m_Name )) {
            m_Name = name;
            setDirty( true );
        }
    }

    public void setDescription(String description) {
        assert (description != null) : "description may not be null";
        if (!description.equals( m_Description )) {
            m_Description = description;
            setDirty( true );
        }
    }

    public String getType() {
        return "Composite";
    }

    public void removeAllDataStores() {
        m_DataStores.clear();
    }

    public DataStore getDataStore(DataStoreGO dataStoreGO) {
        return m_DataStores.get( dataStoreGO );
    }

    /**
     * Lookup order: a ResultGO resolves to this composite itself, and a DataStoreGO resolves to
     * its registered store's source. Anything else, or a DataStoreGO with no store, falls back to
     * the GO-to-source map, which yields null for an unknown GO.
     */
    public IDataSource getDataSource(InOutGO inoutGO) {
        if (inoutGO instanceof ResultGO) {
            return this;
        } else if (inoutGO instanceof DataStoreGO) {
            DataStore ds = getDataStore( (DataStoreGO) inoutGO );
            if (ds != null)
                return ds.getDataSource();
        }
        return m_GO2DS.get( inoutGO );
    }
    
    /**
     * Resolves the name through getGO and reads only the GO-to-source map, without the ResultGO or
     * data-store cases of the overload above.
     */
    public IDataSource getDataSource(String goname) {
        InOutGO io = getGO( goname );
        if (io != null)
            return m_GO2DS.get( io );
        return null;
    }
    
    /**
     * Linear scan over the GO-to-source keys, comparing each GO's text with goname, which must not
     * be null. If two GOs share a text, HashMap iteration order decides which one is returned.
     */
    public InOutGO getGO(String goname) {
        for (InOutGO io : m_GO2DS.keySet()) {
            if (goname.equals( io.getText() ))
                return io;
        }
        return null;
    }

    public Collection<DataStore> getDataStores() {
        // Read-only view backed by the map, so stores added later show up in it.
        return Collections.unmodifiableCollection( m_DataStores.values() );
    }

    public DataStore getResult() {
        // Each call creates a new Result wrapper around this source.
        return new Result( this );
    }

    public DataSchema getSchema() {
        if (m_Result != null)
            return m_Result.getSchema();
        if (m_DataSchema != null)
            return m_DataSchema;
        // A fresh empty schema is returned on each call, so changes made to it are not kept.
        return new DataSchema(); // avoid null exceptions
    }

    public void setSchema(DataSchema schema) {
        m_DataSchema = schema;
    }

    public void setResult(IDataSource data) {
        m_Result = data;
    }

    public void addDataStore(DataStoreGO dataStoreGO, DataStore dataStore) {
        m_DataStores.put( dataStoreGO, dataStore );
    }

    public void addDataSource(InOutGO inoutGO, IDataSource dataSource) {
        m_GO2DS.put( inoutGO, dataSource );
    }

    /**
     * Builds a new name-to-GO map on each call. If two GOs share a text, for example both "Sales",
     * only one entry survives.
     */
    public Map<String,InOutGO> getGOMap() {
        Map<String,InOutGO> map = new HashMap<String,InOutGO>();
        for (InOutGO go : m_GO2DS.keySet())
            map.put( go.getText(), go );
        return map;
    }

    public void pushTo(PushContext context, DataListener listener) {

        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        // The scope lets the script resolve GO names as variables while this push runs.
        engine.pushScope( new CompositeScope( this ) );

        try {
            initScript( context );

            // With no result source, a NullDataSource is pushed so the listener still receives a
            // push.
            if (m_Result != null)
                m_Result.pushTo( context, listener );
            else
                new NullDataSource().pushTo( context, listener );
        } finally {
            // Popping in finally keeps a script or push exception from leaving this scope on the
            // shared engine.
            engine.popScope();
        }
    }

    /**
     * Blank or whitespace-only scripts are skipped. Any Throwable from the engine, Errors
     * included, is rethrown as a RuntimeException. pushTo calls this on each push, and so does
     * CompositeGOSource.
     */
    public void initScript( PushContext context ) {
        String script = getJavaScript();
        if (script != null && script.trim().length() > 0) {
            JavaScriptEngine engine = JavaScriptEngine.getInstance();

            try {
                engine.execute( "Composite Script", script );
            } catch (Throwable ex) {
                throw new RuntimeException( "Composite Script Error: " + ex, ex );
            }
        }
    }

    public List<Parameter> getParameters() {
        return Collections.unmodifiableList( m_Parameters );
    }

    /**
     * Copies the elements, so later changes to the caller's list have no effect here; a null list
     * throws NullPointerException.
     */
    public void setParameters(List<Parameter> parameters) {
        m_Parameters.clear();
        m_Parameters.addAll( parameters );
    }

    public void setDiagram(CompositeDiagram diagram) {
        m_Diagram = diagram;
    }

    public CompositeDiagram getDiagram() {
        return m_Diagram;
    }

    public void setJavaScript( String script ) {

        // When both the old and the new script count as empty under StringUtil.isEmpty, swapping
        // one for the other is not treated as an edit.
        if (StringUtil.isEmpty( m_Script ) && StringUtil.isEmpty( script ))
            return;

        if (changed( script, m_Script )) {
            m_Script = script;
            setDirty( true );
        }
    }

    public String getJavaScript() {
        return m_Script;
    }

    public boolean isDirty() {
        return false;
    }

    public void setDirty(boolean dirty) {
        // do nothing
    }

    /**
     * The listener list is created on the first add.
     */
    public void addDirtyListener(Listener listener) {
        if (m_DirtyListeners == null)
            m_DirtyListeners = new ArrayList<Listener>();
        m_DirtyListeners.add( listener );
    }

    public void removeDirtyListener(Listener listener) {
        if (m_DirtyListeners != null)
            m_DirtyListeners.remove( listener );
    }

    public void setSecurity(ISecurity security) {
        m_Security = security;
    }

    public ISecurity getSecurity() {
        return m_Security;
    }

    public void stateChanged(ChangeEvent event) {
        // do nothing
    }

    /**
     * Null-safe inequality: null and null gives false, null and "x" gives true, "a" and "a" gives
     * false.
     */
    private boolean changed( Object o1, Object o2 )
    {
        if (o1 == null)
            return (o2 != null);
        else
            return !o1.equals( o2 );
    }

    /**
     * Reverse lookup by linear scan, comparing with equals; returns null when no GO holds ds.
     */
    public DataStoreGO getDataStoreGo(DataStore ds) {
        for (DataStoreGO go : m_DataStores.keySet()) {
            if (m_DataStores.get( go ).equals( ds ))
                return go;
        }
        return null;
    }

    private List<Parameter> m_Parameters = new ArrayList<Parameter>();
    private Map<DataStoreGO,DataStore> m_DataStores = new HashMap<DataStoreGO,DataStore>();
    private Map<InOutGO,IDataSource> m_GO2DS = new HashMap<InOutGO,IDataSource>();
    private String m_Name;
    private String m_Description;
    private DataSchema m_DataSchema;
    private CompositeDiagram m_Diagram;
    private String m_Script;
    private IDataSource m_Result;
    private boolean m_IsDirty;
    private List<Listener> m_DirtyListeners;
    /**
     * Each instance gets its own security and cached-file objects, which getAdapter hands out.
     */
    private ISecurity m_Security = new BasicSecurity();
    private ICachedFile m_CachedFile = new CachedFile();
}
