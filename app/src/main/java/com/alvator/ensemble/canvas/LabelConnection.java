/*
 * A connection end pinned to an input or output port of an InOutGO, reporting that port's tip as
 * its location. When it is dragged, it moves to a port of the same kind on the shape under the
 * point.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.corego.Connection;
import com.alvator.canvas.corego.GO;

import java.awt.Point;

public class LabelConnection extends Connection {

    protected InOutGO.IOBase m_IO;

    public LabelConnection(InOutGO go, InOutGO.IOBase ioBase) {
        super(go);
        if (ioBase == null)
            throw new IllegalArgumentException("LabelConnection IOBase null");
        m_IO = ioBase;
    }

    @Override
    public Point getPoint() {
        return m_IO.getTip();
    }

    @Override
    public void setPoint(Point p) {
        // If no InOutGO is under the point, the ports of the current shape are searched instead.
        // If no port of the same kind is found there, the end stays on its old shape and port.
        InOutGO go = getGO(p);
        if (go == null)
           go = (InOutGO)m_GO;
        InOutGO.IOBase io;
        if (m_IO instanceof InOutGO.In)
           io = go.getIn(p);
        else
           io = go.getOut(p);
        if (io != null) {
           m_GO = go;
           m_IO = io;
        }
    }

    /**
     * Hit-tests the diagram of the current shape and ignores shapes that are not InOutGOs.
     */
    protected InOutGO getGO(Point p) {
        GO go = m_GO.getDiagram().shapeAtPoint(p);
        if (go instanceof InOutGO)
           return (InOutGO)go;
        return null;
    }

    public InOutGO.IOBase getIOBase() {
        return m_IO;
    }

}
