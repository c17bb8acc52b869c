/*
 * Keeps an ordered set of child graphic objects and gives them out in child order for drawing and
 * for hit testing. It also maps a node to a dotted path of owned-child indexes, searching this
 * diagram's owned children first and then recursing into children that hold nested diagrams.
 * getNode walks such a path back down, reading one part per level. getProperties adds a fixed name
 * and policy to the inherited property map.
 */
package com.alvator.canvas.corego;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.graph.ContainerNode;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of GO.
 */
public class Diagram extends ContainerNode implements IParentGO {
	public Diagram()
	{
	}

	public Diagram(String name)
	{
	}

	 public List<GO> getChildGOs() {
	        Node[] nodes = getChildArray();
	        List<GO> childs = new ArrayList<GO>();
	        for(int i = 0; i < nodes.length; i++ ) {
	           // Each child must be a GO, or the cast throws ClassCastException.
	           childs.add((GO) nodes[i]);
	        }
	        return childs;
	    }

    public java.util.List<com.alvator.canvas.graph.Node> shapes() {
        // Same order as the children, so later entries are drawn on top.
        return Arrays.asList(getChildArray());
    }

    public Map<String,String> getProperties() {
        Map<String,String> properties = super.getProperties();

        // These puts replace any values the inherited map already had for the two keys.
        properties.put(NAME, "Ensemble");
        properties.put(POLICY, "com.alvator.ensemble.canvas.EnsemblePolicy");
        return properties;
    }

    /**
     * Searches from last to first so the topmost shape wins.
     */
    public GO shapeAtPoint(Point point)
    {
        Node[] list = getChildArray();
        for ( int i = list.length - 1; i >= 0; --i )
        {
            GO go = (GO) list[i];
            if ( go.contains( point ) ) return go;
        }
        return null;
    }

    /**
     * Ids are owned-child indexes, nested diagrams joined by dots, e.g. "2.0" is the first shape
     * inside the third child.
     */
    public String getNodeId( Node node ) {
        RelCol gcol = getOutRelCol( RelType.Owns );
        int count = gcol.getCount();
        // Direct children are checked first, so a node owned here always gets a one-part id before
        // any nested diagram is searched.
        for ( int i = 0; i < count; ++i ) {
            if ( gcol.getItem( i ).getDestination() == node ) return String.valueOf( i );
        }
        List gcolList = gcol.getTargetElements();
        int listSize = gcolList.size();
        for ( int i = 0; i < listSize; ++i ) {
            Node child = (Node) gcolList.get( i );
            if ( child instanceof INestedDiagramHolder ) {
                INestedDiagramHolder inner = (INestedDiagramHolder) child;
                String childId = inner.getNestedDiagram().getNodeId( node);
                // The first nested diagram that finds the node wins; a null from a nested diagram
                // means the node is not in that subtree, so the search moves on.
                if (childId != null) return String.valueOf( i ) + '.' + childId;
            }
        }
        return null;
    }

    public Node getNode( String id ) {
        // The dot is escaped because split takes a regular expression, so "2.0" becomes the parts
        // "2" and "0".
        String[] idParts = id.split( "\\." );
        return getNode( idParts, 0);
    }

    /**
     * A non-integer part logs and yields null; a bad index or a non-holder part throws instead.
     */
    protected final Node getNode( String[] idParts, int idIndex ) {
        try
        {
            int childIndex = Integer.parseInt( idParts[ idIndex ] );
            Node childNode = getOutRelCol( RelType.Owns ).getItem( childIndex ).getDestination();
            // The pre-increment moves to the next part; once the parts run out, the child just
            // found is the result.
            if ( ++idIndex >= idParts.length ) return childNode;
            INestedDiagramHolder inner = (INestedDiagramHolder) childNode;
            // The same parts array is passed down, with each nested level reading the part at the
            // advanced index.
            return inner.getNestedDiagram().getNode( idParts, idIndex );
        }
        catch ( NumberFormatException nfe )
        {
            m_Log.error( "call to getNode failed because " + idParts[ idIndex ] + " is not an integer" );
            return null;
        }
    }

    private final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( Diagram.class );

    protected String m_Name;
    protected final static String NAME = "name";
    protected final static String POLICY = "policy";
}
