/*
 * Reads and writes composite data sources as ds:datasource XML elements. Loading checks the
 * element's name and namespace, then reads the name, description, optional schema, security and
 * composite script. If a graph child exists, it loads that graph as a CompositeDiagram, links the
 * diagram and the source both ways, and migrates cube settings when the element has no version
 * attribute. Saving stamps CURRENT_VERSION and writes the schema and security. Only when a diagram
 * is set does it also write a composite element holding the script, followed by the serialized
 * diagram.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.corego.Diagram;
import com.alvator.canvas.corego.GO;
import com.alvator.canvas.corego.INestedDiagramHolder;
import com.alvator.canvas.xml.XmlUtil;
import com.alvator.data.transform.TransformConfigurator;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.ensemble.canvas.CompositeDiagram;
import com.alvator.ensemble.canvas.CubeGO;
import com.alvator.ensemble.ds.DSBuilder;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings( "unused" )
public class CompositeDefinition extends DataSourceDefinition {

    public IDataSource getDataSource( DataSourceManager dataManager, Element element ) throws DataException
    {
        // The namespace is compared by identity, so it must be the same NS_DATASOURCE instance.
        if (! "datasource".equals( element.getName() ) || element.getNamespace() != NS_DATASOURCE)
            throw new IllegalArgumentException( "Element " + element.getName() + " is not a ds:datasource" );
        
        String name = element.getAttributeValue( "name" );
        String description = element.getAttributeValue( "description" );
        // A missing version attribute leaves this null, which is what marks the source for
        // migration below.
        String version = element.getAttributeValue( VERSION );

        DataSchema schema = null;
        Element schElem = element.getChild( "schema", NS_DATASOURCE );
        if (schElem != null) {
            schema = loadSchema( schElem );
        }

        CompositeDataSource cds = new CompositeDataSource();
        // Name and description must both be present, because a null value fails in the setters.
        cds.setName( name );
        cds.setDescription( description );
        cds.setSchema( schema );
        cds.setSecurity( loadSecurity( element ) );
        
        Element compElem = element.getChild( COMPOSITE, NS_DATASOURCE );
        if (compElem != null) {
            Element scriptElem = compElem.getChild( SCRIPT, NS_DATASOURCE );
            if (scriptElem != null)
                cds.setJavaScript( scriptElem.getText() );
        }

        // Unlike the schema and composite children, the graph child is looked up without a
        // namespace argument.
        Element e = element.getChild( GRAPH );
        if (e != null) {
            processGraph( cds, e );
            // Migration runs only when a graph was loaded, since it walks the diagram.
            fixVersion( cds, version );
        }

        return cds;
    }
    
    private void processGraph( CompositeDataSource cds, Element graph ) throws DataException {
        try {
            Map<String,String> classMap = new HashMap<String,String>();
            // Maps the generic Diagram class name to CompositeDiagram so the loader creates the
            // composite subclass, which the cast below depends on.
            classMap.put( "com.alvator.canvas.corego.Diagram", "com.alvator.ensemble.canvas.CompositeDiagram" );
            CompositeDiagram diagram = (CompositeDiagram) XmlUtil.loadDiagramFromJDOM( graph, classMap );
            diagram.setDataSource( cds );
            cds.setDiagram( diagram );
            new DSBuilder( cds );
        }
        catch (IOException ex) {
            // I/O failures while reading the graph surface as DataException carrying the cause.
            throw new DataException( "Can't load graph data : " + ex, ex );
        }
    }

    private void fixVersion( CompositeDataSource cds, String version )
    {
        // Any non-null version, whatever its value, skips migration.
        if (version == null) {
            // no version attribute: apply backward compatibility fix
            CompositeDiagram diagram = cds.getDiagram();
            for (GO go : diagram.getChildGOs())
                migrate12( go );
        }
    }

    private void migrate12( Diagram diagram ) {
        for (GO go : diagram.getChildGOs())
            migrate12( go );
    }

    /**
     * Recurses into nested diagrams. For cube GOs it switches off row totals and switches on
     * column totals. It writes one "No" per comma-separated Cube_Row field and one "Yes" per
     * Cube_Column field, joined with '#'. For example, Cube_Row "region,year" gives two "No"
     * entries, and Cube_Column "product" gives a single "Yes".
     */
    private void migrate12( GO go ) {
        if (go instanceof INestedDiagramHolder)
            migrate12( ((INestedDiagramHolder) go).getNestedDiagram() );
        else if (go instanceof CubeGO) {
            CubeGO cubeGo = (CubeGO) go;
            cubeGo.setKeepRowTotals( false );
            cubeGo.setKeepColumnTotals( true );
            String s = go.getUserProperty( "Cube_Row" );
            if (StringUtil.notEmpty( s )) {
                int numCols = s.split( "," ).length;
                String[] ss = new String[ numCols ];
                for (int i = 0; i < ss.length; i++)
                    ss[i] = "No";
                cubeGo.setUserProperty( "Cube_Row_ShowTotals", StringUtil.concat( ss, '#' ) );
            }
            s = go.getUserProperty( "Cube_Column" );
            if (StringUtil.notEmpty( s )) {
                int numCols = s.split( "," ).length;
                String[] ss = new String[ numCols ];
                for (int i = 0; i < ss.length; i++)
                    ss[i] = "Yes";
                cubeGo.setUserProperty( "Cube_Column_ShowTotals", StringUtil.concat( ss, '#' ) );
            }
        }
    }

    public Element setDataSource( IDataSource data ) throws DataException
    {
        // Only CompositeDataSource instances can be saved; anything else throws
        // IllegalArgumentException.
        if (! (data instanceof CompositeDataSource))
            throw new IllegalArgumentException( "Not a CompositeDataSource" );
        
        CompositeDataSource cds = (CompositeDataSource) data;
        
        Element elem = defineDataSource( cds );
        elem.setAttribute( VERSION, CURRENT_VERSION );
        
        DataSchema schema = cds.getSchema();
        if (schema != null)
            saveSchema( schema, elem );

        saveSecurity( cds.getSecurity(), elem ); 
        
        CompositeDiagram diagram = cds.getDiagram();
        // The script and the graph are written only when a diagram is set.
        if (diagram != null) {
            Element compositeElem = new Element( COMPOSITE, NS_DATASOURCE );
            String script = cds.getJavaScript();
            if (script != null) {
                Element scriptElem = new Element( SCRIPT, NS_DATASOURCE );
                // xml:space="preserve" keeps the script's whitespace intact through XML
                // processing.
                scriptElem.setAttribute("space","preserve", Namespace.XML_NAMESPACE);
                scriptElem.setText( script );
                compositeElem.addContent( scriptElem );
            }
            elem.addContent( compositeElem );
            elem.addContent( XmlUtil.saveDiagramToJDOM( diagram ) );
        }

        return elem;
    }

    public static final String COMPOSITE = "composite";
    public static final String VERSION = "version";
    public static final String RESULT = "result";
    public static final String GRAPH = "graph";
    public static final String SCRIPT = "script";

    /**
     * Written on every save; on load, only the presence of a version attribute is checked, not its
     * value.
     */
    public static final String CURRENT_VERSION = "2";

    public static TransformConfigurator tcInit = new TransformConfigurator();
}
