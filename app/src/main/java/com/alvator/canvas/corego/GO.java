/*
 * Base graphical object whose parent, diagram and model are found through incoming graph
 * relationships: Contains from the parent, Owns from the diagram and IsViewedBy from the model.
 * Subclasses supply the snap rectangle and the edge snapping that connections use.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.RectangleEx;
import com.alvator.canvas.graph.ContainerNode;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.canvas.graph.Relationship;

import java.awt.Point;

public abstract class GO extends ContainerNode implements Drawable {

    /**
     * Any existing Contains link is removed first, so a GO has at most one parent; the parent must
     * also be a Node.
     */
    public void setParentGO(IParentGO parent) {
        Relationship link = getParentRelationship();
        if(link != null){
            link.remove();
        }
        ((Node) parent).connectTo(this, RelType.Contains);
    }

    /**
     * Falls back to the diagram when there is no Contains link; the result is null if there is no
     * Owns link either.
     */
    public IParentGO getParentGO(){
        Relationship link = getParentRelationship();
        if(link == null){
            return getDiagram();
        }
        return (IParentGO) link.getOrigin();
    }
    
    public Diagram getDiagram() {
    	Relationship link = getInRelationship(RelType.Owns);
		if ( link == null ) return null;
        return (Diagram) link.getOrigin();
    }

    public Node getModel() {
        Relationship link = getInRelationship(RelType.IsViewedBy);
        if ( link != null )	return link.getOrigin();
		return null;
    }

    public abstract RectangleEx getSnapRect();

    public abstract Point snapToEdge(Point aPoint);

    private Relationship getParentRelationship() {
        return getInRelationship(RelType.Contains);
    }
}
