/*
 * Rectangle GO whose children are the targets of its outgoing Contains relationships.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;

import java.util.ArrayList;
import java.util.List;

public class ParentGO extends RectGO implements IParentGO {
    /**
     * Builds a new list on each call, so changing the list does not alter the relationships.
     */
    public List<GO> getChildGOs() {
        RelCol l = getOutRelCol(RelType.Contains);
        List<Node> nodes = l.getTargetElements();
        List<GO> childs = new ArrayList<GO>();
        for(Node node : nodes) {
            childs.add((GO) node);
        }
        return childs;
    }

    static final int HGAP = 10;

    static final int VGAP = 10;
}
